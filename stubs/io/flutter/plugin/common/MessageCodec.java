// Stand-in for Flutter's MessageCodec: messages pass as objects, so there is nothing to encode.
package io.flutter.plugin.common;

/**
 * Empty here; Flutter's codec declares encodeMessage and decodeMessage.
 */
public interface MessageCodec<T> {
}
