// Stand-in for Flutter's MethodChannel: the messenger delivers calls to the handler set here.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Null is stored here; Flutter removes the channel's handler on null.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }
}
