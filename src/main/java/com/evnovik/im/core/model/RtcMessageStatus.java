package com.evnovik.im.core.model;

/**
 * How a one-to-one call ended, stored as text in a call message's rtcStatus.
 */
public enum RtcMessageStatus {
    RecordType_Close("1"),
    RecordType_Cancel("2"),
    RecordType_Refuse("3"),
    RecordType_Timeout("4"),
    RecordType_BusyReceiver("5"),
    RecordType_Black("6"),
    RecordType_Delete("7"),
    RecordType_DisConnect("8"),
    RecordType_ConnectingError("9"),
    RecordType_DialingError("10");

    public final String type;

    RtcMessageStatus(String type) {
        this.type = type;
    }
}
