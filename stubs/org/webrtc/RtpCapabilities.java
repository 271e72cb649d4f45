// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The codecs that can be sent.
package org.webrtc;

import java.util.List;

/**
 * WebRTC's CodecCapability holds a clock rate, a channel count and a parameter map, not rtpmap and
 * fmtp strings.
 */
public class RtpCapabilities {
    public static class CodecCapability {
        public final String name;
        public final int preferredPayloadType;
        public final String rtpmap;
        public final String fmtp;

        CodecCapability(int payloadType, String name, String rtpmap, String fmtp) {
            this.preferredPayloadType = payloadType;
            this.name = name;
            this.rtpmap = rtpmap;
            this.fmtp = fmtp;
        }
    }

    public final List<CodecCapability> codecs;

    RtpCapabilities(List<CodecCapability> codecs) { this.codecs = codecs; }
}
