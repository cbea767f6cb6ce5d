/*
 * Wraps a ZoomableTextureView as a Flutter platform view; AliyunPlayerFactory takes it through
 * getView() and hands it to the LivePlayer as the render surface.
 */
package com.aliyun.player.aliyun_player

import android.content.Context
import android.widget.TextView
import com.aliyun.iotx.linkvisual.media.video.views.ZoomableTextureView
import io.flutter.plugin.platform.PlatformView

class LivePlayerView(context: Context, params: Map<String, Any?>?) :
    PlatformView{
    private val tv: TextView = TextView(context)
    var playerView: ZoomableTextureView = ZoomableTextureView(context)
    private val params: Map<String, Any?>?

    init {
        this.params = params
    }

    /**
     * The return type is narrowed to ZoomableTextureView, so the factory can use the result
     * without a cast.
     */
    override fun getView(): ZoomableTextureView {
        return playerView
    }

    override fun dispose() {}
}
