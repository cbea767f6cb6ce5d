// Stand-in for the Flutter engine (a host program, not served by Maven Central): only what the plug-ins call.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {
    /**
     * The codec is dropped here, unlike Flutter, which keeps it for getCreateArgsCodec.
     */
    public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
