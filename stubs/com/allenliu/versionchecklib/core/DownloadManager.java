// Replaces the version-check library com.allenliu.versionchecklib (not served by Maven Central): a small working
// download of an update APK, with only what fl_update_apk_pl and CheckAndDeleteAPKLambda call.
package com.allenliu.versionchecklib.core;

import android.content.Context;
import java.io.File;

public final class DownloadManager {
    /** Whether the file at that path is there and is an APK that the package manager can read. */
    public static boolean checkAPKIsExists(Context context, String downloadPath) {
        return new File(downloadPath).exists()
                && context.getPackageManager().getPackageArchiveInfo(downloadPath, 0) != null;
    }
}
