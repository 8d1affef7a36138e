/*
 * Stand-in for WebRTC's voiceengine.WebRtcAudioManager (org.webrtc.voiceengine; audio is a device). Keeps the
 * setting.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
