// Replaces the version-check library com.allenliu.versionchecklib (not served by Maven Central): a small working
// download of an update APK, with only what fl_update_apk_pl and CheckAndDeleteAPKLambda call.
package com.allenliu.versionchecklib.v2.builder;

/** What the download's notification shows. */
public class NotificationBuilder {
    boolean ringtone;
    String contentTitle;
    String contentText;

    public static NotificationBuilder create() {
        return new NotificationBuilder();
    }

    public NotificationBuilder setRingtone(boolean ringtone) {
        this.ringtone = ringtone;
        return this;
    }

    public NotificationBuilder setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
        return this;
    }

    public NotificationBuilder setContentText(String contentText) {
        this.contentText = contentText;
        return this;
    }
}
