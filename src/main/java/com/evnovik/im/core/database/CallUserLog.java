package com.evnovik.im.core.database;

import org.litepal.crud.DataSupport;
import java.io.Serializable;

/**
 * One person of a multi-party call (LitePal table calluserlog): who, whether a friend, and how the
 * call went for them (callStatus: busy until answered, on, refuse).
 */
public class CallUserLog extends DataSupport implements Serializable {
    private long id;
    private long userId;
    private String name;
    private String avatar;
    private String mobile;
    private String dialCode;
    private boolean isFriends;
    private String callStatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public boolean isFriends() {
        return isFriends;
    }

    public boolean getFriends() {
        return isFriends;
    }

    public void setFriends(boolean isFriends) {
        this.isFriends = isFriends;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }
}
