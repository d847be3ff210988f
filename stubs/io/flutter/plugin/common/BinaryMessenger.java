// Stand-in for the Flutter engine's BinaryMessenger (the Flutter embedding is not served here):
// messages pass in-process as plain Java objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The plug-in end of a channel: the handler that answers the calls Dart makes on it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from native code to the Dart side of a channel; callback may be null. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
