// Stand-in for the LinkVisual player SDK (a renderer, not served by Maven Central): a state machine with real
// listeners, decoding nothing; only what the player views call.
package com.aliyun.iotx.linkvisual.media.video.player;

import android.content.Context;

public class LivePlayer extends AbstractPlayer {
    public LivePlayer(Context context) {
        super(context);
    }
}
