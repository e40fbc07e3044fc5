// Stand-in for lib.task's TaskCallback: receives a BackgroundTask's outcome on the UI thread.
package lib.task;

import android.content.Context;

public interface TaskCallback<T> {

    void onError(Context context, Exception e);

    void onSuccess(Context context, T result);

}
