/*
 * Stand-in for WebRTC's VideoEncoderFactory (org.webrtc). Nothing is encoded.
 */
package org.webrtc;

public interface VideoEncoderFactory {
}
