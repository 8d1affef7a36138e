package com.evnovik.im.core.model;

/**
 * Message types of notices that are not chat text (no text selection on them).
 */
public enum RouteType {
    PASS_FRIEND("passFriend");

    private final String value;

    RouteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
