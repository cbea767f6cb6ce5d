// Replaces the version-check library com.allenliu.versionchecklib (not served by Maven Central): a small working
// download of an update APK, with only what fl_update_apk_pl and CheckAndDeleteAPKLambda call.
package com.allenliu.versionchecklib.utils;

import android.util.Log;

public final class ALog {
    public static void e(String msg) {
        Log.e("versionchecklib", msg);
    }
}
