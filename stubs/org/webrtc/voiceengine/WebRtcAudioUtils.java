/*
 * Stand-in for WebRTC's voiceengine.WebRtcAudioUtils (org.webrtc.voiceengine; audio is a device). Keeps the
 * settings.
 */
package org.webrtc.voiceengine;

/**
 * The settings are only stored and nothing here reads them, unlike WebRTC, where they decide
 * whether the built-in audio effects are used.
 */
public class WebRtcAudioUtils {
    private static volatile boolean acousticEchoCanceler;
    private static volatile boolean automaticGainControl;
    private static volatile boolean noiseSuppressor;

    public static void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        acousticEchoCanceler = enable;
    }

    public static void setWebRtcBasedAutomaticGainControl(boolean enable) {
        automaticGainControl = enable;
    }

    public static void setWebRtcBasedNoiseSuppressor(boolean enable) {
        noiseSuppressor = enable;
    }
}
