// Stand-in for the LinkVisual player SDK (a renderer, not served by Maven Central): a state machine with real
// listeners, decoding nothing; only what the player views call.
package com.aliyun.iotx.linkvisual.media.video.beans;

/** What the view shows once playback stops. */
public enum PlayerStoppedDrawingMode {
    ALWAYS_KEEP_LAST_FRAME
}
