/*
 * Stand-in for WebRTC's Camera1Enumerator (org.webrtc; the camera is a device). The device has a back and a
 * front camera. Their capturers start, stop and switch, and report it to their observers, but have no sensor,
 * so they deliver no frames.
 */
package org.webrtc;

import android.content.Context;
import android.os.Handler;

public class Camera1Enumerator {
    private static final String[] DEVICE_NAMES = {
            "Camera 0, Facing back, Orientation 90",
            "Camera 1, Facing front, Orientation 270"
    };

    private final boolean captureToTexture;

    /**
     * captureToTexture is kept but changes nothing here; in WebRTC it picks texture frames over
     * byte-buffer frames.
     */
    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("Facing front");
    }

    public boolean isBackFacing(String deviceName) {
        return deviceName.contains("Facing back");
    }

    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        for (String name : DEVICE_NAMES) {
            if (name.equals(deviceName)) {
                return new Capturer(deviceName, eventsHandler);
            }
        }
        // An unknown name gives null in this stub, unlike WebRTC, which builds the capturer anyway
        // and reports the error when it opens.
        return null;
    }

    private final class Capturer implements CameraVideoCapturer {
        private final CameraEventsHandler eventsHandler;
        private String cameraName;
        private SurfaceTextureHelper helper;
        private CapturerObserver observer;
        private boolean running;

        Capturer(String cameraName, CameraEventsHandler eventsHandler) {
            this.cameraName = cameraName;
            this.eventsHandler = eventsHandler;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                               CapturerObserver capturerObserver) {
            helper = surfaceTextureHelper;
            observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (observer == null) {
                throw new IllegalStateException("This capturer is not initialized");
            }
            if (running) {
                return;
            }
            // Opening and start are reported at once on the caller's thread, where WebRTC opens
            // the camera asynchronously on its camera thread.
            running = true;
            if (eventsHandler != null) {
                eventsHandler.onCameraOpening(cameraName);
            }
            observer.onCapturerStarted(true);
        }

        @Override
        public synchronized void stopCapture() {
            if (!running) {
                return;
            }
            running = false;
            observer.onCapturerStopped();
            if (eventsHandler != null) {
                eventsHandler.onCameraClosed();
            }
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            Runnable task = () -> {
                String next;
                synchronized (this) {
                    if (!running) {
                        next = null;
                    } else {
                        next = isFrontFacing(cameraName) ? DEVICE_NAMES[0] : DEVICE_NAMES[1];
                        cameraName = next;
                    }
                }
                if (handler == null) {
                    return;
                }
                if (next == null) {
                    handler.onCameraSwitchError("Camera is not running.");
                } else {
                    handler.onCameraSwitchDone(isFrontFacing(next));
                }
            };
            Handler cameraThread = helper != null ? helper.getHandler() : null;
            if (cameraThread == null || !cameraThread.post(task)) {
                task.run();
            }
        }
    }
}
