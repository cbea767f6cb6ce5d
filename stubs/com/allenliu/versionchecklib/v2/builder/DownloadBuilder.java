// Replaces the version-check library com.allenliu.versionchecklib (not served by Maven Central): a small working
// download of an update APK, with only what fl_update_apk_pl and CheckAndDeleteAPKLambda call.
package com.allenliu.versionchecklib.v2.builder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import com.allenliu.versionchecklib.core.DownloadManager;
import java.io.File;
import java.io.IOException;
import mivafen.fl_update_apk_pl.R;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/** One download of an update APK, and what follows it. */
public class DownloadBuilder {
    private static final String CHANNEL_ID = "versionchecklib";
    private static final int NOTIFICATION_ID = 1;
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private final OkHttpClient client;
    private final UIData uiData;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean showNotification;
    private boolean forceRedownload;
    private ForceUpdateListener forceUpdateListener;
    private NotificationBuilder notificationBuilder = NotificationBuilder.create();

    public DownloadBuilder(OkHttpClient client, UIData uiData) {
        this.client = client;
        this.uiData = uiData;
    }

    public DownloadBuilder setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    /** Downloads again even when the APK is there already. */
    public DownloadBuilder setForceRedownload(boolean forceRedownload) {
        this.forceRedownload = forceRedownload;
        return this;
    }

    /** Called on the main thread once the APK is there. */
    public DownloadBuilder setForceUpdateListener(ForceUpdateListener forceUpdateListener) {
        this.forceUpdateListener = forceUpdateListener;
        return this;
    }

    public DownloadBuilder setNotificationBuilder(NotificationBuilder notificationBuilder) {
        this.notificationBuilder = notificationBuilder;
        return this;
    }

    /** The folder that the APK is downloaded into, ending with a separator. */
    public String getDownloadAPKPath() {
        return BuilderManager.context.getCacheDir().getAbsolutePath() + File.separator;
    }

    /**
     * This stub shows no dialog and starts the download at once, leaving the title and content of
     * the UIData unused; the library's downloadOnly first asks the user in a dialog built from
     * them.
     */
    public void executeMission(Context context) {
        BuilderManager.context = context;
        CheckAndDeleteAPKLambda.INSTANCE.invoke(this);
        File apk = new File(getDownloadAPKPath()
                + context.getString(R.string.versionchecklib_download_apkname, context.getPackageName()));
        if (!forceRedownload && DownloadManager.checkAPKIsExists(context, apk.getPath())) {
            finish(context, apk, true);
            return;
        }
        HttpUrl url = HttpUrl.parse(String.valueOf(uiData.getDownloadUrl()));
        if (url == null) {
            finish(context, apk, false);
            return;
        }
        notify(context, notificationBuilder.contentText, true);
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> finish(context, apk, false));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response download = response) {
                    if (!download.isSuccessful()) {
                        onFailure(call, new IOException("HTTP " + download.code()));
                        return;
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(apk))) {
                        sink.writeAll(download.body().source());
                    }
                } catch (IOException e) {
                    apk.delete();
                    onFailure(call, e);
                    return;
                }
                mainHandler.post(() -> finish(context, apk, true));
            }
        });
    }

    /** Tells how the download ended; once the APK is there, opens the system installer for it. */
    private void finish(Context context, File apk, boolean done) {
        notify(context, done ? "下载完成" : "下载失败", false);
        if (!done) return;
        if (forceUpdateListener != null) forceUpdateListener.onShouldForceUpdate();
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".versionProvider", apk),
                        APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }

    private void notify(Context context, String text, boolean downloading) {
        if (!showNotification) return;
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(
                CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(CHANNEL_ID).build());
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(downloading ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(notificationBuilder.contentTitle)
                .setContentText(text)
                .setOngoing(downloading);
        // Progress stays indeterminate here because this stub counts no bytes; the library updates
        // its notification with a percentage as the download goes.
        if (downloading) notification.setProgress(0, 0, true);
        else if (notificationBuilder.ringtone) notification.setDefaults(NotificationCompat.DEFAULT_SOUND);
        manager.notify(NOTIFICATION_ID, notification.build());
    }

    public interface ForceUpdateListener {
        void onShouldForceUpdate();
    }
}
