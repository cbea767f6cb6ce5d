// Stand-in for the Flutter engine (a host program, not served by Maven Central): only what the plug-ins call.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Carries method calls between the Dart side and the handlers set on each channel name. */
public class BinaryMessenger {
    /** The Dart side: receives what a plug-in invokes on a channel. */
    public interface DartReceiver {
        void receive(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final DartReceiver dart;

    public BinaryMessenger(DartReceiver dart) {
        this.dart = dart;
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /**
     * Hands the MethodCall object straight to the Dart receiver on the calling thread, unlike
     * Flutter, which encodes it into bytes first.
     */
    void sendToDart(String channel, MethodCall call) {
        dart.receive(channel, call);
    }

    /** A call from Dart: runs the handler of that channel; without one the reply is notImplemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }
}
