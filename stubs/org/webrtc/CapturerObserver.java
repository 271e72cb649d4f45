// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// Where a capturer hands its frames.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
