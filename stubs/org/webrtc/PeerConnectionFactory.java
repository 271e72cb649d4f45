// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// Makes the sources, tracks and connections; knows the codecs that can be sent.
package org.webrtc;

import android.content.Context;
import java.util.List;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Builder options and initialization do nothing here. WebRTC refuses to build a factory before
 * initialize has been called, and this stub does not check.
 */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { return this; }
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    /**
     * This codec list is fixed, whatever encoder factory was set. In WebRTC the sender
     * capabilities follow the factories in use.
     */
    static List<RtpCapabilities.CodecCapability> codecs(MediaStreamTrack.MediaType kind) {
        if (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            return List.of(new RtpCapabilities.CodecCapability(111, "opus", "opus/48000/2", "minptime=10;useinbandfec=1"));
        }
        return List.of(
            new RtpCapabilities.CodecCapability(96, "VP8", "VP8/90000", null),
            new RtpCapabilities.CodecCapability(98, "VP9", "VP9/90000", "profile-id=0"),
            new RtpCapabilities.CodecCapability(102, "H264", "H264/90000",
                "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f"),
            new RtpCapabilities.CodecCapability(35, "AV1", "AV1/90000", null));
    }

    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType kind) {
        return new RtpCapabilities(codecs(kind));
    }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public void dispose() {}
}
