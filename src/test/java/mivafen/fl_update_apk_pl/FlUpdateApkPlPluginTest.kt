/*
 * Checks the update plug-in's APK download. sendDownloadData replies null at once and downloads in
 * the background while one notification's text changes from the content string to one of two end
 * texts. The APK goes to a fixed file in the cache dir, and on success the installer is opened for
 * it. awaitEnd turns the looper until an end text appears or 5 s pass. The class also covers an
 * empty url, detaching mid-download and the two notification-settings methods.
 */
package mivafen.fl_update_apk_pl

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import example.FlutterHost
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FlUpdateApkPlPluginTest {
    private val host = FlutterHost()
    private val server = MockWebServer()
    /**
     * The fixed path the plug-in writes the APK to. Tests read this file, pre-create it, or check
     * that it is gone.
     */
    private val apk = File(host.context.cacheDir, "mivafen.fl_update_apk_pl.apk")
    /**
     * Shadow of the app's notification manager, used to read the posted notifications and to
     * switch notifications off.
     */
    private val notifications = shadowOf(host.context.getSystemService(NotificationManager::class.java))

    @After
    fun stopServer() = server.shutdown()

    private fun download(requestUrl: String, forcesUpdate: String = "0") =
        host.call("fl_update_apk_pl", "sendDownloadData", mapOf("requestUrl" to requestUrl, "title" to "新版本",
            "content" to "1.2.0", "forcesUpdate" to forcesUpdate))

    private fun notificationText() =
        notifications.allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * Stops as soon as the text is one of the two end texts, otherwise after 5 s, in which case
     * the assertions that follow fail.
     */
    private fun awaitEnd() = host.runFor(5000) { notificationText() in setOf("下载完成", "下载失败") }

    @Test
    fun aDownloadWritesTheApkAndOpensTheInstaller() {
        server.enqueue(MockResponse().setBody("APK BYTES"))
        // The null reply comes before the download ends: at this point the notification already
        // shows the content string.
        assertNull(download(server.url("/app.apk").toString(), forcesUpdate = "1"))
        assertEquals("1.2.0", notificationText())
        awaitEnd()
        assertEquals("APK BYTES", apk.readText())
        assertEquals("新版本", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("下载完成", notificationText())
        val installer = shadowOf(host.context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The intent's data is a URI the content resolver can open, and reading it gives back the
        // downloaded bytes.
        assertEquals("APK BYTES", host.context.contentResolver.openInputStream(installer.data!!)!!.use { String(it.readBytes()) })
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyUrlDownloadsNothing() {
        // The error reply carries a code and a message. No notification or activity follows it.
        assertEquals(FlutterHost.Error("EMPTY_URL", "下载地址为空"), download(""))
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast())
        assertEquals(0, notifications.allNotifications.size)
        assertNull(shadowOf(host.context).nextStartedActivity)
    }

    @Test
    fun aStaleFileIsDeletedAndAFailedDownloadLeavesNone() {
        // A stale file at the APK path must be gone after a failed download.
        apk.writeText("not an apk")
        server.enqueue(MockResponse().setResponseCode(404))
        download(server.url("/app.apk").toString())
        awaitEnd()
        assertFalse(apk.exists())
        assertEquals("下载失败", notificationText())
        assertNull(shadowOf(host.context).nextStartedActivity)
    }

    @Test
    fun detachingCancelsTheDownload() {
        // 100 000 bytes at 1000 bytes per second would take 100 s, so the download is still
        // running when the host detaches.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(100_000))).throttleBody(1000, 1, TimeUnit.SECONDS))
        download(server.url("/app.apk").toString())
        // takeRequest blocks until the request has reached the server, so detach happens
        // mid-transfer.
        server.takeRequest()
        host.detach()
        awaitEnd()
        assertEquals("下载失败", notificationText())
        assertFalse(apk.exists())
    }

    @Test
    fun notificationsEnabledFollowsTheSystem() {
        assertEquals(true, host.call("fl_update_apk_pl", "areNotificationsEnabled"))
        // Switching the shadow's flag flips the answer, so the plug-in reads the system setting on
        // every call.
        notifications.setNotificationsEnabled(false)
        assertEquals(false, host.call("fl_update_apk_pl", "areNotificationsEnabled"))
    }

    @Test
    fun openNotificationsSettingOpensTheAppsSettings() {
        assertNull(host.call("fl_update_apk_pl", "openNotificationsSetting"))
        val intent = shadowOf(host.context).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.action)
        // The extra carries the application's own package name.
        assertEquals("mivafen.fl_update_apk_pl", intent.getStringExtra("android.provider.extra.APP_PACKAGE"))
        // checkUpdate is not handled on this channel.
        assertEquals(FlutterHost.Reply.NOT_IMPLEMENTED, host.call("fl_update_apk_pl", "checkUpdate"))
    }
}
