/*
 * Stand-in for WebRTC's VideoDecoderFactory (org.webrtc). Nothing is decoded.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
