// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The camera source: hands the captured frames to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        // Every frame passes on unscaled, while WebRTC's source may adapt or drop frames.
        @Override public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() { tracks.clear(); }
}
