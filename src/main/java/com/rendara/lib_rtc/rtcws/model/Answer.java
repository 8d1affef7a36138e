/*
 * Holds an SDP answer string together with the numeric endpoint id it belongs to, read and written
 * through plain accessors.
 */
package com.rendara.lib_rtc.rtcws.model;

public class Answer {

    private String sdpAnswer;
    private long endpointId;

    public String getSdpAnswer() {
        return sdpAnswer;
    }

    public void setSdpAnswer(String sdpAnswer) {
        this.sdpAnswer = sdpAnswer;
    }

    public long getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(long endpointId) {
        this.endpointId = endpointId;
    }
}
