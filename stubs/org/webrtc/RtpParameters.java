// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// What a sender sends: its encodings and how it degrades.
package org.webrtc;

import java.util.List;

public class RtpParameters {
    /**
     * WebRTC also offers DISABLED, MAINTAIN_RESOLUTION and BALANCED.
     */
    public enum DegradationPreference { MAINTAIN_FRAMERATE }

    public static class Encoding {
        public String rid;
        public boolean active;
        public Double scaleResolutionDownBy;
        public Integer maxBitrateBps;
        public Integer maxFramerate;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    public final List<Encoding> encodings;
    public DegradationPreference degradationPreference;

    RtpParameters(List<Encoding> encodings) { this.encodings = encodings; }
}
