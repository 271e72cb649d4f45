// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The encoders: a plain object.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    /**
     * All three arguments are ignored here.
     */
    public DefaultVideoEncoderFactory(EglBase.Context shared, boolean intelVp8, boolean h264HighProfile) {}
}
