package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Flutter's DartExecutor (the host that loads this code): the messenger between the
 * native channels and the Dart side. Whoever plays the Dart side calls a channel by name with
 * {@link #invokeFromDart} and reads every call that native code sent back in {@link #callsToDart}.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<MethodCall> callsToDart = new CopyOnWriteArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        // Only recorded; Flutter delivers it to Dart.
        callsToDart.add(call);
    }

    public Reply invokeFromDart(String channel, MethodCall call) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.error("MissingPluginException", "No implementation found for method " + call.method + " on channel " + channel, null);
        } else {
            // Runs on the caller's thread, not Flutter's main thread.
            handler.onMethodCall(call, reply);
        }
        return reply;
    }

    /**
     * What the Dart side gets back for one call; as in Flutter, a call takes one reply.
     */
    public static class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;

        private void submit(String kind, Object value) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.value = value;
            this.kind = kind;
        }

        @Override
        public void success(Object result) {
            submit("success", result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Details dropped; Flutter passes them to Dart.
            submit("error", errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            submit("notImplemented", null);
        }

        @Override
        public String toString() {
            return kind == null ? "no reply yet" : kind + (value == null ? "" : " " + value);
        }
    }
}
