// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// Key and value constraints.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Only mandatory here; the library also has optional.
     */
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
