/*
 * Serves a native LivePlayer to Flutter. Each create() call builds a LivePlayerView, creates a
 * LivePlayer, binds the view's ZoomableTextureView as its render surface and, when a url argument
 * is given, starts playback once the player is prepared. Dart drives the player through method
 * calls received on the "aliyun_player" channel. Player state, errors and video size go back to
 * Dart on the separate "plugins.flutter.io/aliyun_player" channel. The player, view and context
 * are fields shared by create() and onMethodCall(), so calls act on the player of the most recent
 * create(), and calls that arrive before any create() find a null player and do nothing.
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
import com.aliyun.iotx.linkvisual.media.video.player.LivePlayer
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

class AliyunPlayerFactory(messenger: BinaryMessenger, name: String) :
    PlatformViewFactory(StandardMessageCodec()),
    MethodChannel.MethodCallHandler {
    /**
     * Outbound channel, used only to push player events to Dart; incoming calls use a different
     * channel name, set up in init.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Overwritten on each create(); every method-call branch reaches it through safe calls, so
     * they are no-ops until a view has been created.
     */
    private var player: LivePlayer? = null
    private var playerView: ZoomableTextureView? = null
    /**
     * Kept from create() for saving snapshots and sending media-scan broadcasts.
     */
    private var context: Context? = null

    init {
        // Incoming Dart calls arrive on this channel and are dispatched to onMethodCall.
        val channel = MethodChannel(messenger, "aliyun_player")
        methodChannel = MethodChannel(messenger, "plugins.flutter.io/aliyun_player")
        channel.setMethodCallHandler(this)
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        this.context = context;
        // Creation params come from Dart encoded with StandardMessageCodec, so a map is expected;
        // a missing url becomes an empty string, which leaves the player without a data source.
        val params: Map<String, Any?>? = args as Map<String, Any?>?
        val view = LivePlayerView(context, params)
        val liveUrl = params?.get("url") ?: ""
        val url = liveUrl.toString()
        playerView = view.getView()
        player = LivePlayer(context.applicationContext)
        player!!.videoScalingMode = 1
        initPlayers(url)
        return view
    }

    /**
     * Configures the new player and wires its listeners: two reconnect attempts, muted audio,
     * forced I-frames, and the last frame kept on screen after stopping. Must run after player and
     * playerView are assigned, because every step here reads those fields.
     */
    private fun initPlayers(url: String) {
        ALog.setLevel(4)
        player?.reconnectCount = 2
        player?.setVolume(0f)
        player?.setForceIFrame(true)
        player?.playerStoppedDrawingMode =
            PlayerStoppedDrawingMode.ALWAYS_KEEP_LAST_FRAME
        player?.videoScalingMode = 1
        // Only a non-empty url is loaded; otherwise the player waits for a later setDataSource
        // call. The prepared listener starts playback as soon as preparation finishes.
        if (url.count() > 0) {
            player?.setDataSource(url)
            player?.prepare()
            player?.setOnPreparedListener {
                player?.start()
            }
        }

        // The zoom and edge callbacks below only log; they do not change playback.
        playerView?.setOnZoomableTextureListener(object : ZoomableTextureView.OnZoomableTextureListener {
            override fun onSingleTapConfirmed(zoomableTextureView: ZoomableTextureView, event: MotionEvent): Boolean {
                return false
            }

            override fun onDoubleTap(zoomableTextureView: ZoomableTextureView, event: MotionEvent): Boolean {
                return false
            }

            override fun onLongPress(zoomableTextureView: ZoomableTextureView, event: MotionEvent) {}
            override fun onScaleChanged(zoomableTextureView: ZoomableTextureView, scale: Float) {
                Log.d(TAG, "onScaleChanged= $scale")
            }
        })
        //注册监听
        playerView?.setOnViewEdgeListener(object : ZoomableTextureView.OnViewEdgeListener {
            override fun onViewEdgeFirstTouched() {
                Log.e(TAG, "first edge")
            }

            override fun onBottomEdge(zoomableTextureView: ZoomableTextureView, delta: Float) {
                Log.e(TAG, "bottom\t$delta")
            }

            override fun onTopEdge(zoomableTextureView: ZoomableTextureView, delta: Float) {
                Log.e(TAG, "top\t$delta")
            }

            override fun onRightEdge(zoomableTextureView: ZoomableTextureView, delta: Float) {
                Log.e(TAG, "right\t$delta")
            }

            override fun onLeftEdge(zoomableTextureView: ZoomableTextureView, delta: Float) {
                Log.e(TAG, "left\t$delta")
            }
        })
        // Binds the texture view as the render surface so decoded frames appear inside the Flutter
        // platform view.
        player?.setTextureView(playerView)


        // Each state change is forwarded to Dart as a "playerStateChanged" event carrying the raw
        // state value.
        player?.setOnPlayerStateChangedListener { state ->
            Log.d(TAG, "play state= $state")
            methodChannel?.invokeMethod("playerStateChanged", state)
        }
        // Errors reach Dart as an "error" event carrying only the numeric code; the message is
        // only logged.
        player!!.setOnErrorListener {
            methodChannel?.invokeMethod("error", it.code)
            Log.d(
                TAG, """
                      errorcode: ${it.code}
                      ${it.message}
                      """.trimIndent()
            )
        }
        player!!.setOnVideoSizeChangedListener { width, height ->
            Log.d(TAG, " : $width height: $height")
            // Dimensions are sent as strings, e.g. a 1920x1080 stream sends {"width": "1920",
            // "height": "1080"}.
            var param = mutableMapOf<String, String>()
            param["width"] = width.toString()
            param["height"] = height.toString()
            methodChannel?.invokeMethod("videoSize", param)
        }
    }

    /**
     * Dispatches Dart calls by name to the current player, and each listed branch replies exactly
     * once. A method name not listed falls through the when without any reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "snapShot" -> {
                // Replies with the current frame as JPEG bytes at quality 100, or null when there
                // is no player or no frame; the bitmap is recycled only after its bytes have been
                // copied into the reply.
                Log.d(TAG, "run snapShot")
                val bm = player?.snapShot()
                if (bm == null) {
                    result.success(null)
                    return
                }
                val imageBytes = ByteArrayOutputStream()
                Log.d(TAG, "run ${imageBytes.toByteArray()}")
                bm.compress(Bitmap.CompressFormat.JPEG, 100, imageBytes)
                result.success(imageBytes.toByteArray())
                bm.recycle()
                Log.d(TAG, "run : ${imageBytes.toByteArray()}")
                return
            }
            "snapShotToFile" -> {
                // A null bitmap, including the case of a null player, answers false before context
                // is dereferenced, so context!! is only reached once create() has run.
                val fileName = call.argument<String>("fileName") ?: ""
                val bm = player?.snapShot()
                if (bm == null) {
                    result.success(false)
                    return
                }
                result.success(saveImageToGallery(this.context!!,fileName,bm))
                return
            }
            "setVolume" -> {
                // Dart sends a double, which is narrowed to float for the player; a missing
                // argument sets the volume to 0.0, muting playback.
                val audioVolume = call.argument<Double>("audioVolume") ?: 0.0
                player?.setVolume(audioVolume.toFloat())
                result.success(true)
                return
            }
            "getVolume" -> {
                // Without a player this answers 0, and getPlayState below answers 1.
                result.success(player?.volume ?: 0)
                return
            }
            "reset" -> {
                player?.reset()
                result.success(true)
                return
            }
            "start" -> {
                player?.start()
                result.success(true)
                return
            }
            "stop" -> {
                player?.stop()
                result.success(true)
                return
            }
            "release" -> {
                player?.release()
                result.success(true)
                return
            }
            "prepare" -> {
                player?.setOnPreparedListener {
                    player?.start()
                }
                player?.prepare()
                result.success(true)
                return
            }
            "setDataSource" -> {
                // The reply goes out before the source is set and prepared, so Dart does not wait
                // for preparation; playback then starts from the prepared listener.
                val url = call.argument<String>("url") ?: ""
                print("setDataSource:$url")
                result.success(null)
                player?.setDataSource(url)
                player?.setOnPreparedListener {
                    player?.start()
                }
                player?.prepare()
                return
            }
            "setReconnectCount" -> {
                // A missing count becomes 0.
                val count = call.argument<Int>("count") ?: 0
                player?.reconnectCount = count
                result.success(true)
                return
            }
            "getCurrentRecordingContentDuration" -> {
                result.success(player?.currentRecordingContentDuration ?: 0L)
                return
            }
            "getPlayState" -> {
                result.success(player?.playState ?: 1)
                return
            }
            "startRecordingContent" -> {
                var fileName = call.argument<String>("fileName") ?: ""
                val recordDir = File(Environment.getExternalStorageDirectory(), "linkvision")
                if (!recordDir.exists() || !recordDir.isDirectory) {
                    recordDir.mkdirs()
                }
                // The recording goes to the public Movies directory under the Dart-supplied file
                // name, e.g. fileName "a.mp4" gives <Movies>/a.mp4.
                val bestVideoPath =
                    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName)
                Log.d(TAG, "filePath= ${bestVideoPath.path}")
                val startRecordingContent =
                    player?.startRecordingContent(bestVideoPath) ?: false
                var param = mutableMapOf<String, String>()
                // Status is sent as the string "1" on success and "0" otherwise, together with the
                // absolute path that Dart passes back to stopRecordingContent.
                param["recordingStatus"] = if (startRecordingContent) "1" else "0"
                param["filePath"] = bestVideoPath.absolutePath

                result.success(param)
                return
            }
            "stopRecordingContent" -> {
                // Expects the filePath returned by startRecordingContent; the scan broadcast is
                // sent whether or not stopping succeeded.
                val filePath = call.argument<String>("filePath") ?: ""
                val stopped = player?.stopRecordingContent() ?: false
                this.context?.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://$filePath")
                    )
                )
                result.success(stopped)
                return
            }
        }
    }

    /* 把bitmap保存成jpeg保存到相册目录中 */
    private fun saveImageToGallery(context: Context, fileName: String, bmp: Bitmap?) : Boolean {

        // 首先保存图片
        var baseDir: String?
        baseDir = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // On API levels above Q (Android 10) the image goes to the app-specific external files
            // directory; on Q and below it goes to the external storage root.
            context.getExternalFilesDir(null)
                ?.absolutePath //path: /storage/emulated/0/Android/data/com.YourTeam.YourApp/files
        } else {
            Environment.getExternalStorageDirectory().path
        }

        val imageDir = File(baseDir)

        if (!imageDir.exists()) {
            imageDir.mkdir()
        }
        // The Dart-supplied file name is used as given, so an existing file with that name is
        // overwritten.
        val file = File(imageDir, fileName)
        try {
            // use closes the stream even if writing throws; any stream failure returns false
            // before the gallery is touched.
            FileOutputStream(file).use { fos ->
                bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush() // 立刻让缓冲区去从内存中读取数据
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }

        // Above Q, MediaStore.insertImage adds the saved file to the system image collection; a
        // FileNotFoundException there also returns false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // 最后通知图库更新
            try {
                MediaStore.Images.Media.insertImage(
                    context.contentResolver,
                    file.absolutePath,
                    fileName,
                    null
                )
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return false
            }
        }

        Log.d(TAG, "filePath = ${file.absolutePath}")
        // After a successful write, a media-scan broadcast is sent on every API level and the
        // method reports true.
        context.sendBroadcast(
            Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://${file.absolutePath}")
            )
        )
        return true
    }

    private fun getAlbumFolderPath(folderName: String, isMovies: Boolean = false): File {
        val path = Environment.getExternalStorageDirectory().path
        if (TextUtils.isEmpty(folderName)) {
            val folder = Environment.getExternalStoragePublicDirectory(
                if (!isMovies) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_MOVIES
            ).path
            val imgFolder = createDirIfNotExist(folder)
            return imgFolder ?: File("/sdcard/LinkVisual_dump", "player.jpeg")
        }
        val mediaFolder: File =
            createDirIfNotExist(path + File.separator + folderName)
                ?: return File("/sdcard/LinkVisual_dump", "player.jpeg")
        return mediaFolder
    }

    private fun createDirIfNotExist(dirPath: String): File? {
        val dir = File(dirPath)
        if (!dir.exists()) {
            val mkdirs = dir.mkdirs()
            if (!mkdirs) {
                return File("/sdcard/LinkVisual_dump", "player.jpeg")
            }
        }
        return dir
    }


    companion object {
        /**
         * Log tag shared by every log call in this class.
         */
        const val TAG = "LivePlayerFactory"
    }
}
