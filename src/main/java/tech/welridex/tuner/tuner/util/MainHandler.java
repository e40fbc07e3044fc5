/*
 * Holds one Handler on the main looper, created at class load; if no main looper exists yet, the
 * loading thread is prepared as it.
 */
package tech.welridex.tuner.tuner.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class MainHandler {

    @NonNull
    public static final Handler mainHandler = createMainHandler();

    @NonNull
    private static Handler createMainHandler() {
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper();
        }
        return new Handler(Looper.getMainLooper());
    }
}
