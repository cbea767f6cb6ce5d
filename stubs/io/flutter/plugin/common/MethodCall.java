// Stand-in for the Flutter engine (a host program, not served by Maven Central): only what the plug-ins call.
package io.flutter.plugin.common;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public <T> T arguments() {
        return (T) arguments;
    }

    /**
     * A JSONObject argument fails the Map cast here, unlike Flutter, which also reads keys from a
     * JSONObject.
     */
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
