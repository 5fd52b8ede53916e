package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger (the host that loads this code): carries method calls
 * between the native channels and the Dart side by channel name.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * MethodCall, not Flutter's ByteBuffer.
     */
    void send(String channel, MethodCall call);
}
