// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The decoders: a plain object.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    /**
     * Ignores the context here.
     */
    public DefaultVideoDecoderFactory(EglBase.Context shared) {}
}
