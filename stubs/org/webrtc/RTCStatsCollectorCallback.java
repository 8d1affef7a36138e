/*
 * Stand-in for WebRTC's RTCStatsCollectorCallback (org.webrtc).
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
