// Stand-in for the Flutter engine (a host program, not served by Maven Central): only what the plug-ins call.
package io.flutter.plugin.platform;

import android.view.View;

/**
 * Lacks Flutter's default hooks such as onFlutterViewAttached.
 */
public interface PlatformView {
    View getView();

    void dispose();
}
