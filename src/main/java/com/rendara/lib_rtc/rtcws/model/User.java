package com.rendara.lib_rtc.rtcws.model;

import java.io.Serializable;

/**
 * A member of a multi-party call, as the room socket reports it (userId, name, avatar, mediaType) and as the
 * app builds it from a friend. isOpenVideo, status (a call state shown over the member) and isWaiting (not yet
 * connected) are the member's current state on this device.
 */
public class User implements Serializable {
    private long userId;
    private String name;
    private String avatar;
    private String dialCode;
    private String mobile;
    private boolean isOpenVideo;
    private String mediaType;
    private String status;
    private boolean isWaiting = true;

    public User() {
    }

    public User(long userId, String name, String avatar, String dialCode, String mobile, boolean isOpenVideo) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.dialCode = dialCode;
        this.mobile = mobile;
        this.isOpenVideo = isOpenVideo;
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

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isOpenVideo() {
        return isOpenVideo;
    }

    public void setOpenVideo(boolean isOpenVideo) {
        this.isOpenVideo = isOpenVideo;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    public void setWaiting(boolean isWaiting) {
        this.isWaiting = isWaiting;
    }
}
