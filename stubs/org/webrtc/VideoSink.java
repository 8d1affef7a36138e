/*
 * Stand-in for WebRTC's VideoSink (org.webrtc): anything that takes video frames.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
