// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// A camera that can be started, stopped, reformatted and switched.
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
    /**
     * Empty in this stub; the library's declares camera event callbacks.
     */
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);
    void startCapture(int width, int height, int framerate);
    void stopCapture() throws InterruptedException;
    void changeCaptureFormat(int width, int height, int framerate);
    void switchCamera(CameraSwitchHandler handler, String cameraName);
    void dispose();
}
