/*
 * A Serializable snapshot of the signed-in account with plain getters and setters and no
 * validation. It holds both the identity fields and the credentials, so any serialized copy
 * carries token and refreshToken with it.
 */
package com.evnovik.im.core.model;

import java.io.Serializable;

/**
 * The signed-in user as the server gives it at login and in getUserInfo; token and refreshToken
 * authorize the requests.
 */
public class UserInfo implements Serializable {
    /**
     * id and uid are separate fields, and nothing in this class ties one to the other.
     */
    private String id;
    /**
     * token and refreshToken are independent, so setting one leaves the other unchanged; a renewal
     * that returns both needs both setters called.
     */
    private String token;
    private String refreshToken;
    private String name;
    private String avatar;
    private String mobile;
    private String dialCode;
    /**
     * sex is free text here, and no set of allowed values is enforced.
     */
    private String sex;
    private String uid;
    private String introduce;
    private String region;
    /**
     * The getters keep the is prefix (isAuthentication) while the setters drop it
     * (setAuthentication), so bean-style mappers call these properties authentication and
     * uidModifyFlag, whereas field-based ones use the field names; this matters if the JSON keys
     * change.
     */
    private boolean isAuthentication;
    private boolean isUidModifyFlag;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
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

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isAuthentication() {
        return isAuthentication;
    }

    public void setAuthentication(boolean isAuthentication) {
        this.isAuthentication = isAuthentication;
    }

    public boolean isUidModifyFlag() {
        return isUidModifyFlag;
    }

    public void setUidModifyFlag(boolean isUidModifyFlag) {
        this.isUidModifyFlag = isUidModifyFlag;
    }
}
