/*
 * Holds two Flutter method channels shared by all instances, alongside per-instance nullable
 * activity and context references.
 */
package merchant.mivafen.tech.flutter_merchant_mobile

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.MethodChannel

class XiaoMiPushTool {

    companion object {
        /**
         * Both channels are lateinit, so reading one before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var channel: MethodChannel
        lateinit var honorMethodChannel: MethodChannel
    }

    private var activity: Activity? = null
    private var context: Context? = null
}
