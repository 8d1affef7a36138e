/*
 * Holds a remote ICE candidate as plain getters and setters: endpointId picks the member
 * connection it belongs to, and candidate, sdpMid and sdpMLineIndex are the values WebRTC needs to
 * build an IceCandidate.
 */
package com.rendara.lib_rtc.rtcws.model;
/**
 * The "data" of an iceCandidate frame: a remote ICE candidate for the connection of endpointId.
 */
public class Candidate {
    private long endpointId;
    private String candidate;
    private String sdpMid;
    /**
     * Index, counted from 0, of the media section in the SDP that the candidate belongs to.
     */
    private int sdpMLineIndex;

    public long getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(long endpointId) {
        this.endpointId = endpointId;
    }

    public String getCandidate() {
        return candidate;
    }

    public void setCandidate(String candidate) {
        this.candidate = candidate;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public void setSdpMid(String sdpMid) {
        this.sdpMid = sdpMid;
    }

    public int getSdpMLineIndex() {
        return sdpMLineIndex;
    }

    public void setSdpMLineIndex(int sdpMLineIndex) {
        this.sdpMLineIndex = sdpMLineIndex;
    }
}
