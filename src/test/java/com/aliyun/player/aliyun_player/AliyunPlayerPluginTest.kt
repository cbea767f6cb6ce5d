/*
 * Checks the player plug-in's live and HLS channels. Each test creates a platform view, calls
 * methods on its channel, and reads both the direct replies and the events the plug-in sent to
 * Dart. Calls use a zero wait, so they only see answers given within one looper turn. The
 * asynchronous prepare gets its turn from createView or from an explicit runFor(0). State numbers
 * are AbstractPlayer's: 1 idle, 3 playing, 4 paused.
 */
package com.aliyun.player.aliyun_player

import example.FlutterHost
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AliyunPlayerPluginTest {
    private val host = FlutterHost()
    /**
     * A non-empty url, since AbstractPlayer's prepare reports an error only for a null or empty
     * one.
     */
    private val url = mapOf("url" to "rtmp://camera.test/live")

    /**
     * With a zero wait, a call not answered within one looper turn reads as NO_REPLY.
     */
    private fun live(method: String, arguments: Any? = null) = host.call("aliyun_player", method, arguments, 0)

    private fun hls(method: String, arguments: Any? = null) = host.call("aliyun_hls_player", method, arguments, 0)

    /**
     * Gives the method and arguments of each call sent on one channel, in send order.
     */
    private fun sentToDart(channel: String) =
        host.received.filter { it.first == channel }.map { it.second.method to it.second.arguments }

    @Test
    fun aLiveViewWithAUrlPlaysAndTellsDart() {
        assertEquals(1, live("getPlayState"))
        host.createView("aliyunPlayer", url)
        // The list must match exactly. videoSize comes before state 3 because AbstractPlayer calls
        // the size listener before onPrepared, and the width and height arrive as strings.
        assertEquals(listOf("videoSize" to mapOf("width" to "640", "height" to "360"), "playerStateChanged" to 3),
            sentToDart("plugins.flutter.io/aliyun_player"))
        assertEquals(3, live("getPlayState"))
    }

    @Test
    fun anEmptyDataSourceSendsAnError() {
        host.createView("aliyunPlayer", null)
        live("setDataSource", mapOf("url" to ""))
        // runFor(0) lets the posted prepare step run. It finds the empty url, goes idle and
        // reports ERROR_NO_DATA_SOURCE, which is 1.
        host.runFor(0)
        assertEquals("error" to 1, sentToDart("plugins.flutter.io/aliyun_player").last())
    }

    @Test
    fun volumeIsKept() {
        host.createView("aliyunPlayer", url)
        // The reply is 0f after creation, not AbstractPlayer's initial 1f. The reply is a Float,
        // hence 0.5f after setting 0.5.
        assertEquals(0f, live("getVolume"))
        live("setVolume", mapOf("audioVolume" to 0.5))
        assertEquals(0.5f, live("getVolume"))
    }

    @Test
    fun snapshotsGiveTheFrame() {
        host.createView("aliyunPlayer", null)
        // Nothing is prepared without a data source, so snapShot gives null and the file form
        // gives false.
        assertEquals(null, live("snapShot"))
        assertEquals(false, live("snapShotToFile", mapOf("fileName" to "shot.jpg")))
        live("setDataSource", url)
        host.runFor(0)
        val jpeg = live("snapShot") as ByteArray
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        assertEquals(true, live("snapShotToFile", mapOf("fileName" to "shot.jpg")))
        // The file form writes under the app's external files dir.
        assertTrue(File(host.context.getExternalFilesDir(null), "shot.jpg").length() > 0)
    }

    @Test
    fun recordingWritesTheFileWhilePlaying() {
        host.createView("aliyunPlayer", url)
        val started = live("startRecordingContent", mapOf("fileName" to "clip.mp4")) as Map<*, *>
        assertEquals("1", started["recordingStatus"])
        // AbstractPlayer writes one JPEG frame when recording starts, so the file is non-empty at
        // once.
        assertTrue(File(started["filePath"] as String).run { name == "clip.mp4" && length() > 0 })
        host.runFor(50)
        // The duration follows SystemClock uptime, which runFor advances with real time, so 50 ms
        // of running gives at least 50.
        assertTrue(live("getCurrentRecordingContentDuration") as Long >= 50)
        assertEquals(true, live("stopRecordingContent", mapOf("filePath" to started["filePath"])))
    }

    @Test
    fun anHlsViewPausesAndChangesSpeed() {
        host.createView("aliyunHlsPlayer", mapOf("m3u8" to true))
        hls("setDataSource", url)
        host.runFor(0)
        assertEquals(3, hls("getPlayState"))
        // pause acts only from the playing state. It gives state 4 and one playerStateChanged
        // event.
        assertEquals(true, hls("pause"))
        assertEquals("playerStateChanged" to 4, sentToDart("plugins.flutter.io/aliyun_hls_player").last())
        assertEquals(4, hls("getPlayState"))
        assertEquals(true, hls("setPlaybackSpeed", mapOf("speed" to 2.0)))
    }

    @Test
    fun aVodViewAfterAnHlsViewAnswersForTheVodPlayer() {
        host.createView("aliyunHlsPlayer", mapOf("m3u8" to true))
        hls("setDataSource", url)
        host.runFor(0)
        // This second view gets a url map without the m3u8 flag. The replies that follow are an
        // idle state, volume 0 and no frame, not those of the playing HLS player.
        host.createView("aliyunHlsPlayer", url)
        assertEquals(1, hls("getPlayState"))
        assertEquals(0f, hls("getVolume"))
        assertEquals(null, hls("snapShot"))
    }
}
