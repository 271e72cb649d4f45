// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The microphone's audio device: a plain object.
package org.webrtc.audio;

import android.content.Context;

/**
 * Every builder setting is ignored and nothing opens the microphone, unlike WebRTC's module.
 */
public class JavaAudioDeviceModule {
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public Builder setUseStereoInput(boolean use) { return this; }
        public Builder setAudioSource(int source) { return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    public void release() {}
}
