/*
 * Lists ways of adding a friend, each pairing a numeric type from 0 to 4 with a display label.
 */
package com.evnovik.im.core.model;

import kotlin.jvm.internal.Intrinsics;

public enum AddFriendType {
    Mobile(0, "手机号"),
    UID(1, "ID"),
    Group(2, "群聊"),
    QRCode(3, "二维码"),
    Card(4, "名片");
    
    /**
     * Both fields have setters, and since each enum constant is a single shared instance, changing
     * its label or type changes it for every user.
     */
    private String nameType;
    private int type;

    private AddFriendType(int type, String nameType) {
        this.type = type;
        this.nameType = nameType;
    }

    public final String getNameType() {
        return this.nameType;
    }

    public final int getType() {
        return this.type;
    }

    public final void setNameType(String nameType) {
        Intrinsics.checkParameterIsNotNull(nameType, "<set-?>");
        this.nameType = nameType;
    }

    public final void setType(int type) {
        this.type = type;
    }
}
