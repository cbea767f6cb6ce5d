/*
 * Bridges the Flutter method channel "fl_update_apk_pl" to the AllenVersionChecker download
 * library and to Android notification settings. onAttachedToEngine stores the application context
 * and registers this handler, and every later call relies on that context. A sendDownloadData call
 * fills downloadDataEntity, which sendRequest and createUIData then read to build and start a
 * download-only mission with a notification. The other two channel methods report whether
 * notifications are allowed and open the matching settings screen, with fallbacks for older API
 * levels. Detaching unregisters the handler and cancels all missions.
 */
package mivafen.fl_update_apk_pl

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.allenliu.versionchecklib.v2.AllenVersionChecker
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder
import com.allenliu.versionchecklib.v2.builder.NotificationBuilder
import com.allenliu.versionchecklib.v2.builder.UIData
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationTargetException

class FlUpdateApkPlPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var context: Context? = null
    /**
     * areNotificationsEnabled looks up these reflection names on AppOpsManager for API 19 to 23.
     */
    private val CHECK_OP_NO_THROW = "checkOpNoThrow"
    private val OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION"

    /**
     * Each sendRequest call replaces this, so only the latest builder is kept.
     */
    private lateinit var builder: DownloadBuilder
    private var methodChannel: MethodChannel? = null

    /**
     * A sendDownloadData call must assign this before sendRequest or createUIData read it, or
     * reading it throws.
     */
    private lateinit var downloadDataEntity: DownloadDataEntity


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Intents started from an application context need FLAG_ACTIVITY_NEW_TASK, which every
        // startActivity here sets.
        context = flutterPluginBinding.applicationContext
        val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fl_update_apk_pl")
        channel.setMethodCallHandler(this)
        methodChannel = channel
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {


        if (call.method == "sendDownloadData") {
            // Arguments are expected as a map with string values; a value of another type makes
            // the casts below throw ClassCastException.
            val map = call.arguments() as Map<String, Any>?
            if (map != null) {
                downloadDataEntity = DownloadDataEntity(
                    requestUrl = map["requestUrl"] as String?,
                    title = map["title"] as String?,
                    content = map["content"] as String?,
                    forcesUpdate = map["forcesUpdate"] as String?
                )

                // The URL is checked after the entity is stored. A null or "" value gives a toast
                // plus an EMPTY_URL error, and no download starts.
                val requestUrl = map["requestUrl"] as CharSequence?

                if (requestUrl == null || requestUrl.isEmpty()){
                    Toast.makeText(context,"下载地址为空",Toast.LENGTH_SHORT).show()
                    result.error("EMPTY_URL", "下载地址为空", null)
                    return
                }
            }
            sendRequest(downloadDataEntity)
            // The download goes on in the background; the reply says that it has started.
            result.success(null)

        } else if (call.method == "areNotificationsEnabled") {
            result.success(areNotificationsEnabled())
        } else if (call.method == "openNotificationsSetting") {
            // API 26 and up open the per-app notification settings; older versions go through
            // toPermissionSetting instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 跳转到通知设置界面
                context?.run {
                    val intent = Intent()
                    //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                    intent.putExtra("android.provider.extra.CHANNEL_ID", applicationInfo.uid)
                    startActivity(intent)
                }

            } else {
                toPermissionSetting()
            }
            // Replies with success at once, whether or not a settings screen could be opened.
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        // This asks the checker singleton to cancel all missions, including those started by
        // sendRequest.
        AllenVersionChecker.getInstance().cancelAllMission()
    }


    private fun sendRequest(downloadDataEntity: DownloadDataEntity) {
        builder = AllenVersionChecker
                .getInstance()
                .downloadOnly(
                        createUIData()
                )

        // Notification and forced re-download are set on every request, whatever forcesUpdate
        // holds.
        builder.setShowNotification(true)

        builder.setForceRedownload(true)

        // Exact string match: only "1" registers the listener, and "0", null or any other value,
        // such as "true", skip it.
        if (downloadDataEntity.forcesUpdate == "1") {
            builder.setForceUpdateListener {
                Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT).show()
            }
        }


        // The title and content, which may be null, go to both the notification and the UIData
        // from createUIData.
        builder.setNotificationBuilder(
                NotificationBuilder.create()
                        .setRingtone(true)
                        .setContentTitle(downloadDataEntity.title)
                        .setContentText(downloadDataEntity.content)
        )

        builder.executeMission(context);
    }


    /**
     * Copies the title, URL and content from downloadDataEntity into a new UIData.
     */
    private fun createUIData(): UIData? {
        val uiData = UIData.create()
        uiData.setTitle(downloadDataEntity.title)
        uiData.setDownloadUrl(downloadDataEntity.requestUrl)
        uiData.setContent(downloadDataEntity.content)
        return uiData
    }

    /**
     * 检查推送权限是否开启
     */
    private fun areNotificationsEnabled(): Boolean {
        // API 24 and up ask NotificationManagerCompat, and context!! throws here if the plugin is
        // not attached.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val manager = NotificationManagerCompat.from(context!!)
            manager.areNotificationsEnabled()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API 19 to 23 call AppOpsManager.checkOpNoThrow by reflection with the
            // OP_POST_NOTIFICATION op code, the app uid and the package name, and count only
            // MODE_ALLOWED as enabled.
            val mAppOps = context?.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val appInfo: ApplicationInfo? = context?.applicationInfo
            val pkg: String? = context?.applicationContext?.packageName
            val uid: Int? = appInfo?.uid
            try {
                val appOpsClass = Class.forName(AppOpsManager::class.java.name)
                val checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String::class.java)
                val opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION)
                // For a static field, get ignores the object it is passed, so this reads the op
                // code constant.
                val value = opPostNotificationValue.get(Integer.TYPE) as Int
                (checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) as Int) == AppOpsManager.MODE_ALLOWED
            } catch (e: ClassNotFoundException) {
                true
            } catch (e: NoSuchMethodException) {
                true
            } catch (e: NoSuchFieldException) {
                true
            } catch (e: InvocationTargetException) {
                true
            } catch (e: IllegalAccessException) {
                true
            } catch (e: RuntimeException) {
                true
            }
        } else {
            true
        }
    }

    /*
* 跳转到应用详情页面，失败时跳转到系统设置
* */
    private fun toPermissionSetting() {
        // API 22 and lower go straight to general settings. Newer versions try the app details
        // page and fall back to general settings if starting it throws.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            toSystemConfig()
        } else {
            try {
                toApplicationInfo()
            } catch (e: Exception) {
                e.printStackTrace()
                toSystemConfig()
            }
        }
    }

    /**
     * 跳转到系统配置
     */
    private fun toSystemConfig() {
        try {
            // Exceptions here, such as no matching activity, are printed and ignored.
            val localIntent = Intent(Settings.ACTION_SETTINGS)
            localIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(localIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Opens the app details screen through a package: URI built from the context's package name,
     * and does nothing if context is null. Exceptions are not caught here, so they reach
     * toPermissionSetting.
     */
    private fun toApplicationInfo() {
        val localIntent = Intent()
        localIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        localIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        context?.let {
            val uri = Uri.fromParts("package", it.packageName, null)
            localIntent.data = uri
            it.startActivity(localIntent)
        }
    }
}
