// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// Anything that takes video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
