// Stand-in for Flutter's BinaryMessenger: the Dart side is whoever calls invoke and listens to the messages.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {

    /** The reply of a handler that answers notImplemented. */
    public static final Object NOT_IMPLEMENTED = "notImplemented";

    public interface Listener {
        void onMessage(String channel, Object message);
    }

    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private volatile Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void send(String channel, Object message) {
        Listener l = listener;
        if (l != null) {
            l.onMessage(channel, message);
        }
    }

    /** Calls the handler set for the channel and returns its reply. */
    public Object invoke(String channel, String method, Map<String, Object> arguments) {
        Object[] reply = new Object[1];
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error " + errorCode + ": " + errorMessage + ", " + errorDetails;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply[0];
    }
}
