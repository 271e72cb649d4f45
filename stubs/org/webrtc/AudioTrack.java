// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The microphone track: keeps whether it is enabled.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}
