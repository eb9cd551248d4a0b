// Stand-in for the Flutter embedding (not served): messages pass as objects, so a codec encodes nothing.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
