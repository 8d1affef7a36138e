package com.evnovik.im.core.model;

/**
 * The errorCmd values of the call-signalling server's error frame.
 */
public enum RTCError {
    user_banned_error, friend_delete_me, login_other_error, join_error, call_error;

    public final String type = name();
}
