// Stand-in for lib.task's TaskRunner: runs call() on its own thread and hands the outcome to the UI thread.
package lib.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TaskRunner {

    public static <T> void run(Context context, BackgroundTask<T> task, TaskCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            try {
                T result = task.call();
                main.post(() -> callback.onSuccess(context, result));
            } catch (Exception e) {
                main.post(() -> callback.onError(context, e));
            }
        }, "TaskRunner");
        // A task may run for as long as the app does (the metronome); it must not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

}
