// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The microphone source: a plain object.
package org.webrtc;

public class AudioSource {
    /**
     * Does nothing in this stub; the library's dispose frees the native source.
     */
    public void dispose() {}
}
