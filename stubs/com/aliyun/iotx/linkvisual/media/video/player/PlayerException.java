// Stand-in for the LinkVisual player SDK (a renderer, not served by Maven Central): a state machine with real
// listeners, decoding nothing; only what the player views call.
package com.aliyun.iotx.linkvisual.media.video.player;

/** What the error listener gets: a code and a message. */
public class PlayerException extends Exception {
    private final int code;

    public PlayerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
