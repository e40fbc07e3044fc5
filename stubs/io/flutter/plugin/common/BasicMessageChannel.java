// Stand-in for Flutter's BasicMessageChannel: send hands the message to the messenger's listener.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {

    private final BinaryMessenger messenger;
    private final String name;

    /**
     * This stub ignores the codec; Flutter encodes every message with it.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.send(name, message);
    }
}
