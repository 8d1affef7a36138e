/*
 * Stand-in for WebRTC's AudioTrack (org.webrtc). No sound is captured or played.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
