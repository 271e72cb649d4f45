// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// Base of the audio and video tracks.
package org.webrtc;

/**
 * Unlike WebRTC, enabled and setEnabled still work after dispose instead of throwing.
 */
public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    final String id;
    volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id) { this.id = id; }

    public boolean enabled() { return enabled; }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() { disposed = true; }
}
