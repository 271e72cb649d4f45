// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// Types that the renderer takes.
package org.webrtc;

/**
 * Only SCALE_ASPECT_FIT exists here; WebRTC also has SCALE_ASPECT_FILL and SCALE_ASPECT_BALANCED.
 */
public class RendererCommon {
    public interface RendererEvents {}

    public enum ScalingType { SCALE_ASPECT_FIT }
}
