// Stand-in for the LinkVisual player SDK (a renderer, not served by Maven Central): a state machine with real
// listeners, decoding nothing; only what the player views call.
package com.aliyun.iotx.linkvisual.media.video.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.aliyun.iotx.linkvisual.media.video.beans.PlayerStoppedDrawingMode;
import com.aliyun.iotx.linkvisual.media.video.views.ZoomableTextureView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** What the live, VOD and HLS players share. */
public abstract class AbstractPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_STOPPED = 5;
    public static final int ERROR_NO_DATA_SOURCE = 1;
    /** The frame size of every stream: nothing is decoded. */
    static final int FRAME_WIDTH = 640;
    static final int FRAME_HEIGHT = 360;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private boolean prepared;
    private int playState = STATE_IDLE;
    private float volume = 1f;
    private int videoScalingMode;
    private int reconnectCount;
    private boolean forceIFrame;
    private float playbackSpeed = 1f;
    private PlayerStoppedDrawingMode playerStoppedDrawingMode;
    private ZoomableTextureView textureView;
    private OnPreparedListener onPreparedListener;
    private OnPlayerStateChangedListener onPlayerStateChangedListener;
    private OnErrorListener onErrorListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OutputStream recording;
    private long recordingStartedAt;

    protected AbstractPlayer(Context context) {
    }

    public void setDataSource(String url) {
        this.url = url;
    }

    /** Prepares asynchronously, on the main looper, as a network stream would. */
    public void prepare() {
        prepared = false;
        setPlayState(STATE_PREPARING);
        // Any non-empty URL counts as prepared here, and no connection is made; a real player
        // fails to prepare when the stream can't be reached.
        mainHandler.post(() -> {
            if (playState != STATE_PREPARING) return;
            if (url == null || url.isEmpty()) {
                setPlayState(STATE_IDLE);
                if (onErrorListener != null) {
                    onErrorListener.onError(new PlayerException(ERROR_NO_DATA_SOURCE, "no data source"));
                }
                return;
            }
            prepared = true;
            if (onVideoSizeChangedListener != null) {
                onVideoSizeChangedListener.onVideoSizeChanged(FRAME_WIDTH, FRAME_HEIGHT);
            }
            if (onPreparedListener != null) onPreparedListener.onPrepared();
        });
    }

    public void start() {
        if (prepared) setPlayState(STATE_PLAYING);
    }

    public void pause() {
        if (playState == STATE_PLAYING) setPlayState(STATE_PAUSED);
    }

    public void stop() {
        if (playState == STATE_IDLE || playState == STATE_STOPPED) return;
        stopRecordingContent();
        prepared = false;
        setPlayState(STATE_STOPPED);
    }

    public void reset() {
        stopRecordingContent();
        prepared = false;
        url = null;
        setPlayState(STATE_IDLE);
    }

    public void release() {
        reset();
        textureView = null;
        onPreparedListener = null;
        onPlayerStateChangedListener = null;
        onErrorListener = null;
        onVideoSizeChangedListener = null;
    }

    private void setPlayState(int state) {
        if (state == playState) return;
        playState = state;
        if (onPlayerStateChangedListener != null) onPlayerStateChangedListener.onPlayerStateChanged(state);
    }

    public int getPlayState() {
        return playState;
    }

    /** The current frame, or null before a stream is prepared. */
    public Bitmap snapShot() {
        // This stub returns a blank 640×360 bitmap with no picture in it, where a real player
        // captures the frame it last decoded.
        return prepared ? Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888) : null;
    }

    /** Records what plays into the file; false when nothing plays, one runs already or the file can't be written. */
    public boolean startRecordingContent(File file) {
        if (playState != STATE_PLAYING || recording != null) return false;
        try {
            file.getParentFile().mkdirs();
            recording = new FileOutputStream(file);
            // Only one JPEG of that blank frame is written, so the file holds no video, unlike a
            // real recording of the stream.
            snapShot().compress(Bitmap.CompressFormat.JPEG, 90, recording);
        } catch (IOException e) {
            stopRecordingContent();
            return false;
        }
        recordingStartedAt = SystemClock.uptimeMillis();
        return true;
    }

    public long getCurrentRecordingContentDuration() {
        return recording == null ? 0L : SystemClock.uptimeMillis() - recordingStartedAt;
    }

    /** Ends the recording; false when none was running. */
    public boolean stopRecordingContent() {
        if (recording == null) return false;
        try {
            recording.close();
        } catch (IOException ignored) {
        }
        recording = null;
        return true;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * In this stub, volume, scaling mode, reconnect count, forced I-frames and playback speed are
     * only stored; nothing plays, so none of them changes any output.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getVideoScalingMode() {
        return videoScalingMode;
    }

    public void setVideoScalingMode(int videoScalingMode) {
        this.videoScalingMode = videoScalingMode;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }

    public void setForceIFrame(boolean forceIFrame) {
        this.forceIFrame = forceIFrame;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public PlayerStoppedDrawingMode getPlayerStoppedDrawingMode() {
        return playerStoppedDrawingMode;
    }

    public void setPlayerStoppedDrawingMode(PlayerStoppedDrawingMode mode) {
        playerStoppedDrawingMode = mode;
    }

    /**
     * The view is only kept: this stub never draws into it, where the real player renders the
     * stream there.
     */
    public void setTextureView(ZoomableTextureView textureView) {
        this.textureView = textureView;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnPlayerStateChangedListener(OnPlayerStateChangedListener listener) {
        onPlayerStateChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnPlayerStateChangedListener {
        void onPlayerStateChanged(int state);
    }

    public interface OnErrorListener {
        void onError(PlayerException error);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }
}
