// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// Told how making or setting an SDP went.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription desc);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
