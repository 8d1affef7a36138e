/*
 * Stand-in for WebRTC's DataChannel (org.webrtc). The stand-in peer connection has no transport, so a channel
 * stays CONNECTING until it is closed, and sends nothing.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final Init init;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(String label, Init init) {
        this.label = label;
        this.init = init;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public boolean send(Buffer buffer) {
        return state == State.OPEN;
    }

    public void close() {
        if (state == State.CLOSED) {
            return;
        }
        // Here close goes straight to CLOSED and calls onStateChange on the caller's thread;
        // WebRTC passes through CLOSING and reports from its own thread.
        state = State.CLOSED;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    public void dispose() {
        close();
        observer = null;
    }
}
