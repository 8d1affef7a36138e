package com.evnovik.im.core.model;

/**
 * The type of a chat message, as sent and stored (type is the wire value). COLLECTION is a merged
 * forward of several messages; ALL stands for every type in a filter.
 */
public enum MessageType {
    TEXT("text"),
    IMAGE("image"),
    VIDEO("video"),
    AUDIO("audio"),
    FILE("file"),
    LOCATION("location"),
    CARD("card"),
    SYSTEM("system"),
    WITHDRAW("withdraw"),
    DELETE("delete"),
    RTC_AUDIO("rtc_audio"),
    RTC_VIDEO("rtc_video"),
    COLLECTION("collection"),
    ARTICLE("article"),
    ALL("all");

    public final String type;

    MessageType(String type) {
        this.type = type;
    }
}
