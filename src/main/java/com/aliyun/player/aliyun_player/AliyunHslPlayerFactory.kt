/*
 * Bridges a Flutter platform view to one of two LinkVisual players: create() builds the view,
 * picks an HlsPlayer when the creation arguments carry m3u8 = true and a VodPlayer otherwise, and
 * wires that player's state, error and video-size callbacks to events on a second method channel.
 * Dart commands arrive on the aliyun_hls_player channel, and onMethodCall forwards control calls
 * to both player fields, since create() leaves the unused one null; getters and snapshots choose
 * by the isM3u8 flag. All of this state lives in the factory, so every call acts on the player of
 * the most recently created view, and calls made before create() reach no player. Snapshots are
 * returned either as JPEG bytes or written to storage and announced to the media scanner.
 */
package com.aliyun.player.aliyun_player

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import com.aliyun.alink.linksdk.tools.ALog
import com.aliyun.iotx.linkvisual.media.video.beans.PlayerStoppedDrawingMode
import com.aliyun.iotx.linkvisual.media.video.player.HlsPlayer
import com.aliyun.iotx.linkvisual.media.video.player.VodPlayer
import com.aliyun.iotx.linkvisual.media.video.views.ZoomableTextureView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * One factory instance serves as both the view factory and the handler for incoming Dart calls, so
 * the two roles share the player fields below.
 */
class AliyunHslPlayerFactory(messenger: BinaryMessenger, name: String) : PlatformViewFactory(StandardMessageCodec()), MethodChannel.MethodCallHandler {

    companion object{
        const val  TAG = "AliyunHslPlayerFactory"
    }

    /**
     * At most one of player and hlsPlayer is non-null after create(); the other is set to null so
     * the forwarding calls in onMethodCall on it do nothing.
     */
    private var player: VodPlayer? = null

    private var hlsPlayer: HlsPlayer? = null

    /**
     * Selects which player the getters, snapshots and recording calls read from; setters ignore it
     * and go to both fields.
     */
    private var isM3u8:Boolean = false
    private var context: Context? = null

    private var playerView: ZoomableTextureView? = null

    /**
     * Outgoing channel: native code pushes playerStateChanged, error and videoSize events to Dart
     * through it and never receives calls on it.
     */
    private var methodChannel : MethodChannel? = null

    init {
        // Incoming channel: only this one has a handler, so Dart commands must be sent on
        // aliyun_hls_player, not on the plugins.flutter.io name.
        val channel = MethodChannel(messenger, "aliyun_hls_player")
        methodChannel = MethodChannel(messenger, "plugins.flutter.io/aliyun_hls_player")
        channel.setMethodCallHandler(this)
    }

    /**
     * Each call replaces the stored context, view and player, so a second view redirects every
     * later command to its own player. A null context fails at the !! below.
     */
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        this.context = context
        // The m3u8 key must hold the boolean true; a missing key, a null args map or the string
        // "true" all fall through to the VodPlayer branch.
        val aliyunPlayerViewParams = args as Map<String, Any?>?
        val createdView : LivePlayerView = LivePlayerView(context!!,aliyunPlayerViewParams)
        playerView = createdView.view
        if (aliyunPlayerViewParams?.get("m3u8") == true){
            // Players are built on the application context rather than the view's context, so they
            // hold no reference to the hosting activity.
            this.hlsPlayer = HlsPlayer(context.applicationContext)
            this.isM3u8 = true
            this.player = null
            initHlsPlayers()
        }else{
            this.player = VodPlayer(context.applicationContext)
            this.isM3u8 = false
            this.hlsPlayer = null
            this.initPlayers()
        }
        return createdView
    }

    /**
     * 初始化播放器
     */
    private fun initHlsPlayers(){
        ALog.setLevel(4.toByte())
        // The last decoded frame stays on the texture after playback stops, rather than the view
        // being cleared.
        hlsPlayer?.playerStoppedDrawingMode = PlayerStoppedDrawingMode.ALWAYS_KEEP_LAST_FRAME
        hlsPlayer?.videoScalingMode = 1

        // These zoom and edge listeners only log; returning false from the tap callbacks leaves
        // those gestures unconsumed.
        playerView?.setOnZoomableTextureListener(object : ZoomableTextureView.OnZoomableTextureListener {
            override fun onScaleChanged(view: ZoomableTextureView, scale: Float) {
                Log.d(TAG, "onScaleChanged= $scale")
            }

            override fun onSingleTapConfirmed(view: ZoomableTextureView, event: MotionEvent): Boolean {
                return false
            }

            override fun onDoubleTap(view: ZoomableTextureView, event: MotionEvent): Boolean {
                return false
            }

            override fun onLongPress(view: ZoomableTextureView, event: MotionEvent) {

            }
        })
        playerView?.setOnViewEdgeListener(object : ZoomableTextureView.OnViewEdgeListener {
            override fun onLeftEdge(view: ZoomableTextureView, currentDeltaX: Float) {
                Log.e(TAG, "left\t$currentDeltaX")
            }

            override fun onViewEdgeFirstTouched() {
                Log.e(TAG, "first edge" )
            }

            override fun onRightEdge(view: ZoomableTextureView, currentDeltaX: Float) {
                Log.e(TAG, "right\t$currentDeltaX")
            }

            override fun onTopEdge(view: ZoomableTextureView, currentDeltaY: Float) {
                Log.e(TAG, "top\t$currentDeltaY")
            }

            override fun onBottomEdge(view: ZoomableTextureView, currentDeltaY: Float) {
                Log.e(TAG, "bottom\t$currentDeltaY")
            }
        })
        // The texture view must already be stored in playerView by create(), which is why this
        // runs after the view is built.
        hlsPlayer?.setTextureView(playerView)
        // The state value is passed to Dart unchanged as the argument of playerStateChanged.
        hlsPlayer?.setOnPlayerStateChangedListener {
            Log.d(TAG,"play state= $it")
            methodChannel?.invokeMethod("playerStateChanged",it)
        }
        // Only the numeric error code reaches Dart; the message is written to the log alone.
        hlsPlayer?.setOnErrorListener {
            methodChannel?.invokeMethod("error",it.code)
            Log.d(TAG, """
                      errorcode: ${it.code}
                      ${it.message}
                      """.trimIndent()
            )}
        hlsPlayer?.setOnVideoSizeChangedListener { width, height ->
            Log.d(TAG, " : $width height: $height")
            // Dimensions go to Dart as strings in a map, e.g. a 1920x1080 frame sends {"width":
            // "1920", "height": "1080"}.
            val hashMap = LinkedHashMap<String,String>()
            hashMap["width"] = width.toString()
            hashMap["height"] = height.toString()
            methodChannel?.invokeMethod("videoSize",hashMap)
        }

    }
    /**
     * 初始化播放器
     */
    private fun initPlayers(){
        ALog.setLevel(4.toByte())

        // Same wiring as the HLS branch, except the VOD player also starts with its volume at 0
        // further down.
        player?.setPlayerStoppedDrawingMode(PlayerStoppedDrawingMode.ALWAYS_KEEP_LAST_FRAME)
        playerView?.setOnZoomableTextureListener(object : ZoomableTextureView.OnZoomableTextureListener {
            override fun onScaleChanged(view: ZoomableTextureView, scale: Float) {
                Log.d(TAG, "onScaleChanged= $scale")
            }

            override fun onSingleTapConfirmed(view: ZoomableTextureView, event: MotionEvent): Boolean {
                return false
            }

            override fun onDoubleTap(view: ZoomableTextureView, event: MotionEvent): Boolean {
                return false
            }

            override fun onLongPress(view: ZoomableTextureView, event: MotionEvent) {

            }
        })
        playerView?.setOnViewEdgeListener(object : ZoomableTextureView.OnViewEdgeListener {
            override fun onLeftEdge(view: ZoomableTextureView, currentDeltaX: Float) {
                Log.e(TAG, "left\t$currentDeltaX")
            }

            override fun onViewEdgeFirstTouched() {
                Log.e(TAG, "first edge" )
            }

            override fun onRightEdge(view: ZoomableTextureView, currentDeltaX: Float) {
                Log.e(TAG, "right\t$currentDeltaX")
            }

            override fun onTopEdge(view: ZoomableTextureView, currentDeltaY: Float) {
                Log.e(TAG, "top\t$currentDeltaY")
            }

            override fun onBottomEdge(view: ZoomableTextureView, currentDeltaY: Float) {
                Log.e(TAG, "bottom\t$currentDeltaY")
            }
        })
        player?.setTextureView(playerView)
        player?.setOnPlayerStateChangedListener {
            Log.d(TAG,"play state= $it")
            methodChannel?.invokeMethod("playerStateChanged",it)
        }
        player?.setOnErrorListener {
            methodChannel?.invokeMethod("error",it.code)
            Log.d(TAG, """
                      errorcode: ${it.code}
                      ${it.message}
                      """.trimIndent()
            )}
        // The VOD player begins muted; Dart must call setVolume to hear audio, whereas the HLS
        // player keeps its own default volume.
        player?.volume = 0F
        player?.videoScalingMode = 1
        player?.setOnVideoSizeChangedListener { width, height ->
            Log.d(TAG, " : $width height: $height")
            val hashMap = LinkedHashMap<String,String>()
            hashMap["width"] = width.toString()
            hashMap["height"] = height.toString()
            methodChannel?.invokeMethod("videoSize",hashMap)
        }

    }

    /**
     * Unknown method names fall through the when without any reply, so the Dart side receives no
     * result for them.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG,"${call.method}");
        when (call.method) {
            "prepare" -> {
                // Playback begins automatically once preparation finishes, because the prepared
                // listener calls start().
                player?.setOnPreparedListener { player?.start() }
                player?.prepare()
                hlsPlayer?.setOnPreparedListener { hlsPlayer?.start() }
                hlsPlayer?.prepare()
                result.success(null)
            }
            "setVolume" -> {
                val volume = call.argument<Double>("audioVolume") ?: 0.0;
                player?.volume = volume.toFloat()
                hlsPlayer?.volume = volume.toFloat()
                result.success(true)
            }
            "getVolume" -> {
                // When no player exists the reply is the Int 0 instead of a Float volume.
                if(isM3u8) {
                    val volume = hlsPlayer?.volume ?: 0
                    result.success(volume)
                } else {
                    val volume = player?.volume ?: 0
                    result.success(volume)
                }
            }
            "setDataSource" -> {
                val url = call.argument<String>("url") ?: ""
                // The reply is sent before the data source is set, so completion on the Dart side
                // only means the call was received, not that preparation began or succeeded.
                result.success(null)

                player?.setDataSource(url)
                player?.setOnPreparedListener { player?.start() }
                player?.prepare()
                hlsPlayer?.setDataSource(url)
                hlsPlayer?.setOnPreparedListener { hlsPlayer?.start() }
                hlsPlayer?.prepare()
            }
            "start" -> {
                player?.start()
                hlsPlayer?.start()
                result.success(true)
            }
            "pause" -> {
                player?.pause()
                hlsPlayer?.pause()
                // The state event is sent here directly with the value 4 instead of waiting for
                // the player's own state callback.
                methodChannel?.invokeMethod("playerStateChanged",4)
                result.success(true)
            }
            "stop" -> {
                player?.stop()
                hlsPlayer?.stop()
                result.success(true)
            }
            "reset" -> {
                player?.reset()
                hlsPlayer?.reset()
                result.success(true)
            }
            "release" -> {
                player?.release()
                hlsPlayer?.release()
                result.success(true)
            }
            "snapShot" -> {
                Log.d(TAG,"run snapShot")
                // Returns null when no player matching isM3u8 exists, which leads to a null reply
                // below.
                val res :Bitmap? = if (isM3u8) hlsPlayer?.snapShot() else player?.snapShot()
                val imageByteArray: ByteArray? = if (res == null) null else {
                    val baos = ByteArrayOutputStream()
                    Log.d(TAG,"run ${baos.toByteArray()}")
                    // Quality 100 gives the largest JPEG; recycle() afterwards frees the bitmap's
                    // pixel memory, which is safe because only the encoded bytes are returned.
                    res.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    res.recycle()
                    Log.d(TAG,"run : ${baos.toByteArray()}");
                    baos.toByteArray()
                }
                result.success(imageByteArray)
            }
            "snapShotToFile" -> {
                val fileName = call.argument<String>("fileName") ?: "";
                Log.d(TAG,"fileName = $fileName")
                val res :Bitmap? = if (isM3u8) hlsPlayer?.snapShot() else player?.snapShot()
                // The null check comes before the context!! use, so without a player the call
                // replies false instead of throwing.
                if (res == null){
                    result.success(false)
                }else{
                    result.success(saveImageToGallery(context!!,fileName,res))
                }
            }
            "getPlayState" -> {
                val res :Int? = if (isM3u8) {
                    // If the player is absent the reply falls back to 1 rather than null.
                    hlsPlayer?.playState ?: 1
                } else {
                    player?.playState ?: 1
                }
                result.success(res)
            }
            "setPlaybackSpeed" -> {
                val speed = call.argument<Double>("speed") ?: 1.0;
                player?.playbackSpeed = speed.toFloat()
                hlsPlayer?.playbackSpeed = speed.toFloat()
                result.success(true)

            }
            "getCurrentRecordingContentDuration" -> {
                val res = if (isM3u8) {
                    hlsPlayer?.currentRecordingContentDuration ?: 0L
                } else {
                    player?.currentRecordingContentDuration ?: 0L
                }
                result.success(res)
            }
            "startRecordingContent" -> {
                val fileName: String = call.argument<String>("fileName") ?: ""
                val folder: File = File(Environment.getExternalStorageDirectory(), "linkvision")
                if (!folder.exists() || !folder.isDirectory) {
                    folder.mkdirs()
                }
                // The recording goes into the public Movies directory under the Dart-given name;
                // an empty name resolves to the Movies directory itself.
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName)
                Log.d(TAG, "filePath= ${file.path}")
                val res = if (isM3u8) {
                    hlsPlayer?.startRecordingContent(file)
                } else {
                    player?.startRecordingContent(file)
                }
                // recordingStatus is "1" only when startRecordingContent returned true; false, or
                // null with no player, both give "0". filePath is always the absolute path built
                // above.
                val busMap = mapOf("recordingStatus" to if (res == true) "1" else "0","filePath" to file.absolutePath)
                result.success(busMap)
            }
            "stopRecordingContent" -> {
                val filePath = call.argument<String>("filePath") ?: "";
                val res = if (isM3u8) {
                    hlsPlayer?.stopRecordingContent()
                } else {
                    player?.stopRecordingContent()
                }
                // The media scan request goes out for the Dart-supplied path once the player has
                // stopped recording.
                context?.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$filePath")
                    )
                )
                // A null result, which happens when no player exists, is reported as false.
                result.success(res ?: false)
            }
        }
    }

    /**
     * 保存截图
     * @param context
     * @param bmp
     * @return
     */
    private fun saveImageToGallery(context: Context, fileName: String, bmp: Bitmap?): Boolean {
        // 首先保存图片
        val storePath: String? = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Above API level 29 the image goes to the app-specific external directory, which
            // needs no storage permission; older versions write to the external storage root.
            context.getExternalFilesDir(null)?.absolutePath
        } else {
            Environment.getExternalStorageDirectory().path
        }
        // mkdir() creates only the last path segment, so this succeeds only when the parent
        // already exists.
        val appDir = File(storePath)
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        val file = File(appDir, fileName)
        try {
            // use() closes the stream even if compress or flush throws; a write failure is caught
            // below and reported as false.
            FileOutputStream(file).use { fos ->
                bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        // On newer versions the file sits in app-private storage, so insertImage adds a copy to
        // the shared image collection so it shows up in the gallery.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                MediaStore.Images.Media.insertImage(
                    context.contentResolver,
                    file.absolutePath, fileName, null
                )
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return false
            }
        }

        // 最后通知图库更新
        Log.d(TAG, "filePath = " + file.absolutePath)
        context.sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + file.absolutePath)
            )
        )
        return true
    }

    /**
     * With an empty or null relative path the public Movies or Pictures directory is used;
     * otherwise the path is joined under the external storage root, e.g. "shots" becomes
     * root/shots. A fixed fallback File is returned when the directory cannot be created.
     */
    private fun getAlbumFolderPath(
        folderRelativePath: String?,
        isMovie: Boolean = false
    ): File {
        val nowFolderPath: String = Environment.getExternalStorageDirectory().path
        if (TextUtils.isEmpty(folderRelativePath)) {
            val rootPath: String = Environment.getExternalStoragePublicDirectory(
                if (isMovie) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
            ).path
            return createDirIfNotExist(rootPath) ?: File("/sdcard/LinkVisual_dump", "player.jpeg")
        }
        return createDirIfNotExist(nowFolderPath + File.separator + folderRelativePath)
            ?: File("/sdcard/LinkVisual_dump", "player.jpeg")
    }

    /**
     * Returns null only when the path does not exist and mkdirs() fails; an existing path is
     * returned as-is, even if it is a regular file.
     */
    private fun createDirIfNotExist(dirPath: String): File? {
        val dir = File(dirPath)
        if (!dir.exists()) {
            val result = dir.mkdirs()
            return if (!result) {
                null
            } else dir
        }
        return dir
    }
}
