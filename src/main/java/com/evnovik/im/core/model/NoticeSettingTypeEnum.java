package com.evnovik.im.core.model;

/**
 * The notification switches: message notices, call notices and message details in notices (type
 * is the number sent to the notice endpoint).
 */
public enum NoticeSettingTypeEnum {
    receive(1), rtcReceive(2), detail(3);

    public final int type;

    NoticeSettingTypeEnum(int type) {
        this.type = type;
    }
}
