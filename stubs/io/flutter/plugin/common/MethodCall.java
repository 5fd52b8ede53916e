package io.flutter.plugin.common;

import java.util.Map;

/**
 * Stand-in for Flutter's MethodCall (the host that loads this code): a method name and its
 * arguments, a map for calls that take named arguments.
 */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // No JSONObject arguments, which Flutter's accepts.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }

    @Override
    public String toString() {
        return method + " " + arguments;
    }
}
