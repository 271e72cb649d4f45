// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// A connection that only signals: its offer is built from its transceivers, and an answer that matches it connects.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Signals without any network. createOffer writes SDP text from the transceivers, and
 * setLocalDescription at once reports ICE gathering complete. An answer whose media kinds and mids
 * equal the offer's at once reports CONNECTED. Unlike WebRTC, no candidates, ICE credentials or
 * fingerprints ever appear, and neither the configuration nor a remote offer is used.
 */
public class PeerConnection {
    public static class IceServer {}

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE }

    public enum IceGatheringState { COMPLETE }

    public enum PeerConnectionState { CONNECTED }

    public enum SignalingState {}

    public enum IceConnectionState {}

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
        default void onConnectionChange(PeerConnectionState state) {}
    }

    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription local;
    private boolean disposed;

    PeerConnection(Observer observer) { this.observer = observer; }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        MediaStreamTrack.MediaType kind = track instanceof VideoTrack
            ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
        RtpTransceiver tx = new RtpTransceiver(track, init, kind);
        transceivers.add(tx);
        return tx;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // An empty connection fails here, whereas WebRTC offers a session with no media sections.
        if (disposed || transceivers.isEmpty()) { sdpObserver.onCreateFailure("Nothing to offer"); return; }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(UUID.randomUUID().getMostSignificantBits())
            + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < transceivers.size(); mid++) {
            RtpTransceiver tx = transceivers.get(mid);
            StringBuilder types = new StringBuilder();
            for (RtpCapabilities.CodecCapability c : tx.codecs) types.append(' ').append(c.preferredPayloadType);
            sdp.append("m=").append(tx.track instanceof VideoTrack ? "video" : "audio")
               .append(" 9 UDP/TLS/RTP/SAVPF").append(types).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
               .append("\r\na=").append(tx.init.direction.name().toLowerCase().replace("_", ""))
               .append("\r\na=msid:").append(String.join(",", tx.init.streamIds)).append(' ').append(tx.track.id).append("\r\n");
            for (RtpCapabilities.CodecCapability c : tx.codecs) {
                sdp.append("a=rtpmap:").append(c.preferredPayloadType).append(' ').append(c.rtpmap).append("\r\n");
                if (c.fmtp != null) sdp.append("a=fmtp:").append(c.preferredPayloadType).append(' ').append(c.fmtp).append("\r\n");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription desc) {
        if (disposed) { sdpObserver.onSetFailure("Closed"); return; }
        local = desc;
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public SessionDescription getLocalDescription() { return local; }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription desc) {
        if (disposed || local == null || desc.type != SessionDescription.Type.ANSWER
                || !sections(desc.description).equals(sections(local.description))) {
            sdpObserver.onSetFailure("The answer does not match the offer");
            return;
        }
        sdpObserver.onSetSuccess();
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** The media sections of an SDP: each m= line's kind with its mid. */
    private static List<String> sections(String sdp) {
        List<String> out = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) out.add(line.substring(2, line.indexOf(' ')));
            else if (line.startsWith("a=mid:") && !out.isEmpty()) out.set(out.size() - 1, out.get(out.size() - 1) + line);
        }
        return out;
    }

    public void dispose() { disposed = true; }
}
