// Stand-in for the WebRTC library (stubs/, see README): the native engine cannot load on this JVM.
// The cameras in Android's CameraManager; its capturer delivers frames of the asked size and rate on a thread of its own.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.view.Display;
import java.util.Arrays;

public class Camera2Enumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) { manager = context.getSystemService(CameraManager.class); }

    public String[] getDeviceNames() {
        try { return manager.getCameraIdList(); } catch (CameraAccessException e) { return new String[0]; }
    }

    int get(String name, CameraCharacteristics.Key<Integer> key) {
        try {
            Integer value = manager.getCameraCharacteristics(name).get(key);
            return value == null ? -1 : value;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return -1;
        }
    }

    public boolean isFrontFacing(String name) {
        return get(name, CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public boolean isBackFacing(String name) {
        return get(name, CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK;
    }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        // This stub ignores the events handler and opens no camera. The library builds a
        // Camera2Capturer that reports camera events to the handler.
        return new Capturer(name);
    }

    private final class Capturer implements CameraVideoCapturer {
        private volatile String name;
        private volatile int width, height, framerate;
        private Display display;
        private CapturerObserver observer;
        private Thread thread;

        Capturer(String name) { this.name = name; }

        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            // The SurfaceTextureHelper is ignored here; the library's capturer delivers its frames
            // through it.
            this.display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            this.observer = observer;
        }

        @Override public synchronized void startCapture(int width, int height, int framerate) {
            changeCaptureFormat(width, height, framerate);
            if (thread != null) return;
            thread = new Thread(this::capture, "camara " + name);
            thread.setDaemon(true);
            thread.start();
            observer.onCapturerStarted(true);
        }

        @Override public void changeCaptureFormat(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        @Override public void stopCapture() throws InterruptedException {
            Thread t;
            synchronized (this) { t = thread; thread = null; }
            if (t == null) return;
            t.interrupt();
            t.join();
            observer.onCapturerStopped();
        }

        @Override public void switchCamera(CameraSwitchHandler handler, String cameraName) {
            if (!Arrays.asList(getDeviceNames()).contains(cameraName)) {
                handler.onCameraSwitchError("No camera " + cameraName);
                return;
            }
            name = cameraName;
            handler.onCameraSwitchDone(isFrontFacing(cameraName));
        }

        @Override public void dispose() {
            try { stopCapture(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        private void capture() {
            while (thread == Thread.currentThread()) {
                final int w = width, h = height;
                // Frames here carry only a width and height, with no pixels, and are made on a
                // timer. The library's frames come from the camera.
                VideoFrame.Buffer buffer = new VideoFrame.Buffer() {
                    @Override public int getWidth() { return w; }
                    @Override public int getHeight() { return h; }
                };
                observer.onFrameCaptured(new VideoFrame(buffer, rotation(), System.nanoTime()));
                try { Thread.sleep(1000 / framerate); } catch (InterruptedException e) { return; }
            }
        }

        /** How far the sensor's landscape frame must turn to stand upright on the display as it is now. */
        private int rotation() {
            int sensor = Math.max(0, get(name, CameraCharacteristics.SENSOR_ORIENTATION));
            int device = 90 * display.getRotation();
            return isFrontFacing(name) ? (sensor + device) % 360 : (sensor - device + 360) % 360;
        }
    }
}
