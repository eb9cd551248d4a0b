// Stand-in for the Flutter embedding (not served): see MessageCodec.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
}
