// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The camera track: hands the frames of its source to its sinks.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id) { super(id); }

    /**
     * Accepts a null sink, which WebRTC refuses with IllegalArgumentException.
     */
    public void addSink(VideoSink sink) { live(); sinks.add(sink); }

    public void removeSink(VideoSink sink) { live(); sinks.remove(sink); }

    private void live() {
        if (disposed) throw new IllegalStateException("VideoTrack has been disposed.");
    }

    void deliver(VideoFrame frame) {
        if (enabled && !disposed) for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override public void dispose() {
        super.dispose();
        sinks.clear();
    }
}
