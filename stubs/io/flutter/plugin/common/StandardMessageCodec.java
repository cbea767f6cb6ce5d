// Stand-in for the Flutter engine (a host program, not served by Maven Central): only what the plug-ins call.
package io.flutter.plugin.common;

/** The codec of views' creation parameters; this stand-in hands them over as they are. */
public class StandardMessageCodec {
}
