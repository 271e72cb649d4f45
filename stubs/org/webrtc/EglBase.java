// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The OpenGL context that the renderer and the encoder share: a plain object.
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    /**
     * Makes no EGL context here, unlike the library.
     */
    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
