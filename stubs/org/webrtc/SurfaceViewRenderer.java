// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The viewfinder: a SurfaceView that is a sink; it keeps the last frame it was handed, as the screen would show it.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Draws nothing: onFrame only stores the frame, in a field WebRTC's renderer lacks.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    /** The frame on show; null before the first one and after release(). */
    public volatile VideoFrame frame;

    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

    public void init(EglBase.Context shared, RendererCommon.RendererEvents events) {}

    public void setScalingType(RendererCommon.ScalingType type) {}

    public void release() { frame = null; }

    @Override public void onFrame(VideoFrame frame) { this.frame = frame; }
}
