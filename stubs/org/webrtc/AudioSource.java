/*
 * Stand-in for WebRTC's AudioSource (org.webrtc): the microphone source of audio tracks (no sound is captured).
 */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
