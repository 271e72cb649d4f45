// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// An SDP offer or answer.
package org.webrtc;

public class SessionDescription {
    /**
     * WebRTC also has PRANSWER and ROLLBACK.
     */
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
