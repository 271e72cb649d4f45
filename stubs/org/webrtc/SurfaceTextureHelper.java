// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The texture the camera draws into: a plain object.
package org.webrtc;

public class SurfaceTextureHelper {
    /**
     * Makes no thread or texture, so it never returns null as WebRTC's create can.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context shared) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
