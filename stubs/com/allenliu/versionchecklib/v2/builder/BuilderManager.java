// Replaces the version-check library com.allenliu.versionchecklib (not served by Maven Central): a small working
// download of an update APK, with only what fl_update_apk_pl and CheckAndDeleteAPKLambda call.
package com.allenliu.versionchecklib.v2.builder;

import android.content.Context;

public final class BuilderManager {
    /** The context of the mission that runs now. */
    public static Context context;
}
