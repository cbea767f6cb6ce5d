/*
 * Builds the expected APK path from the builder's download directory plus a file name formatted
 * with the package name, then deletes that file when DownloadManager.checkAPKIsExists reports
 * false for it.
 */
package com.allenliu.versionchecklib.v2.builder

import com.allenliu.versionchecklib.core.DownloadManager
import com.allenliu.versionchecklib.utils.ALog
import java.io.File
import mivafen.fl_update_apk_pl.R

internal object CheckAndDeleteAPKLambda : (DownloadBuilder) -> Unit {
    override fun invoke(builder: DownloadBuilder) {

        // Exceptions are printed here, not passed to the caller.
        try {
            val filePath = builder.getDownloadAPKPath() + BuilderManager.context.getString( R.string.versionchecklib_download_apkname  , BuilderManager.context.getPackageName())
            if (!DownloadManager.checkAPKIsExists(BuilderManager.context, filePath)) {
                ALog.e("删除本地apk")
                val file = File(filePath)
                file.delete()
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }
}
