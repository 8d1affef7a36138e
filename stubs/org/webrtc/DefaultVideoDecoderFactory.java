/*
 * Stand-in for WebRTC's DefaultVideoDecoderFactory (org.webrtc). Nothing is decoded.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
