package com.evnovik.im.core.model;

/**
 * The operType of system messages (type is the wire value).
 */
public enum SystemPushStatus {
    read, crypto, syncMySend, serviceNumber, scanQrcodejoin, createGroup, invite, leaveGroup,
    transferGroup, addAdmin, openInviteSwitch, closeInviteSwitch, openUserForbidSpeak,
    openGroupForbidSpeak, fileHelper, systemInform, shot, autoPassFriend, NonWhiteUser,
    DelNonWhiteUser, Band;

    public final String type = name();
}
