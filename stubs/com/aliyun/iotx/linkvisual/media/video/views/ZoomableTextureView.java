// Stand-in for the LinkVisual player SDK (a renderer, not served by Maven Central): a state machine with real
// listeners, decoding nothing; only what the player views call.
package com.aliyun.iotx.linkvisual.media.video.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.TextureView;

/** The texture view a player renders into; it keeps its gesture listeners. */
public class ZoomableTextureView extends TextureView {
    private OnZoomableTextureListener zoomableTextureListener;
    private OnViewEdgeListener viewEdgeListener;

    public ZoomableTextureView(Context context) {
        super(context);
    }

    public void setOnZoomableTextureListener(OnZoomableTextureListener listener) {
        zoomableTextureListener = listener;
    }

    public void setOnViewEdgeListener(OnViewEdgeListener listener) {
        viewEdgeListener = listener;
    }

    public interface OnZoomableTextureListener {
        boolean onSingleTapConfirmed(ZoomableTextureView view, MotionEvent event);

        boolean onDoubleTap(ZoomableTextureView view, MotionEvent event);

        void onLongPress(ZoomableTextureView view, MotionEvent event);

        void onScaleChanged(ZoomableTextureView view, float scale);
    }

    public interface OnViewEdgeListener {
        void onViewEdgeFirstTouched();

        void onLeftEdge(ZoomableTextureView view, float delta);

        void onRightEdge(ZoomableTextureView view, float delta);

        void onTopEdge(ZoomableTextureView view, float delta);

        void onBottomEdge(ZoomableTextureView view, float delta);
    }
}
