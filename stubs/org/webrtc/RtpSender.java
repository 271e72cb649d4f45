// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// Sends one track: keeps its parameters.
package org.webrtc;

public class RtpSender {
    private RtpParameters parameters;

    RtpSender(RtpParameters parameters) { this.parameters = parameters; }

    public RtpParameters getParameters() { return parameters; }

    /**
     * Always accepts, unlike WebRTC, which rejects parameters that did not come from the latest
     * getParameters.
     */
    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
