/*
 * Maps message and event kinds to fixed long codes. The codes are not contiguous: 6 and 9 are
 * absent, 100, 101, 50001, 50002 and 10001 follow, and KICKED_Off_THE_LINE is -10000. Compare
 * getValue, not the ordinal; e.g. PUSH_SOCKET_ACK has ordinal 5 but value 7.
 */
package com.evnovik.im.core.model;

public enum Common {
    PUSH_SINGLE(1),
    PUSH_GROUP_ENCRYPT(2),
    PUSH_GROUP(3),
    All_OFF_LINE_MSG(4),
    PUSH_FILE_ASSISTANT(5),
    PUSH_SOCKET_ACK(7),
    INPUT_SENDING(8),
    INPUT_RECEIVE(10),
    OFFLINE_MSG_SUC(100),
    RECEIVE_MESSAGES_ONLINE(101),
    PUSH_CONTACT_DATA(50001),
    GET_RECOMMEND_CONTACT_DATA(50002),
    GET_ROOM_ID(10001),
    KICKED_Off_THE_LINE(-10000);
    
    private final long value;

    private Common(long value) {
        this.value = value;
    }

    public final long getValue() {
        return this.value;
    }
}
