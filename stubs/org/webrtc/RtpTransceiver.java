// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// One media section of a connection: its track, direction, sender and codec order.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * WebRTC transceivers also expose a receiver, a mid and direction changes; here only the sender
 * and the codec order exist.
 */
public class RtpTransceiver {
    /**
     * WebRTC also has SEND_RECV, RECV_ONLY, INACTIVE and STOPPED.
     */
    public enum RtpTransceiverDirection { SEND_ONLY }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;
        final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this(direction, streamIds, Collections.emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
                                  List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = streamIds;
            this.sendEncodings = sendEncodings;
        }
    }

    final MediaStreamTrack track;
    final RtpTransceiverInit init;
    final RtpSender sender;
    List<RtpCapabilities.CodecCapability> codecs;

    RtpTransceiver(MediaStreamTrack track, RtpTransceiverInit init, MediaStreamTrack.MediaType kind) {
        this.track = track;
        this.init = init;
        this.sender = new RtpSender(new RtpParameters(new ArrayList<>(init.sendEncodings)));
        this.codecs = PeerConnectionFactory.codecs(kind);
    }

    public RtpSender getSender() { return sender; }

    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        this.codecs = new ArrayList<>(codecs);
    }
}
