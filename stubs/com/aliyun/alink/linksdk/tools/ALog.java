// Stand-in for the LinkVisual player SDK (a renderer, not served by Maven Central): a state machine with real
// listeners, decoding nothing; only what the player views call.
package com.aliyun.alink.linksdk.tools;

public final class ALog {
    private static byte level;

    public static void setLevel(byte logLevel) {
        level = logLevel;
    }
}
