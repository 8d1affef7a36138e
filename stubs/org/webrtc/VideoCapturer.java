/*
 * Stand-in for WebRTC's VideoCapturer (org.webrtc).
 */
package org.webrtc;

import android.content.Context;

/**
 * Lacks the changeCaptureFormat method that WebRTC's interface declares.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
