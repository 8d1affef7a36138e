package com.evnovik.im.core.model;

/**
 * Why a message to a friend was not delivered: the friend deleted or blocked this user, or this
 * user is banned (type is the operType of the system message shown).
 */
public enum FriendStatus {
    delete, block, bannded;

    public final String type = name();
}
