// Stand-in for the Flutter engine (a host program, not served by Maven Central): only what the plug-ins call.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** Keeps the view factories by view type. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
