/*
 * Stand-in for WebRTC's SdpObserver (org.webrtc): told the result of creating and setting descriptions.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
