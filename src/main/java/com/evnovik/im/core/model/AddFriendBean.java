/*
 * Holds one friend request or search hit and reads it back through plain getters and setters.
 * keyWhere gives BaseRecord the condition "requestId=?" with this request's id, so requestId must
 * be set before that condition is used. No method here checks a value or links one field to
 * another.
 */
package com.evnovik.im.core.model;

import com.evnovik.im.core.database.BaseRecord;

/**
 * A friend request or a search hit that can be added (LitePal table addfriendbean: the requests
 * received, stored under requestId). idFlag is the other user's id; status 0 a request not yet
 * answered; source says where the user was found (AddFriendType), sourceValue the search text.
 */
public class AddFriendBean extends BaseRecord<AddFriendBean> {
    private String id;
    private String idFlag;
    private String requestId;
    private String roomId;
    private String name;
    private String avatar;
    private String mobile;
    private String dialCode;
    private String sex;
    private String uid;
    private String remark;
    /**
     * An int with no initializer, so a bean built without setStatus reads 0, the value of a
     * request not yet answered.
     */
    private int status;
    /**
     * Also defaults to 0 when setSource is never called.
     */
    private int source;
    private String sourceValue;

    @Override
    protected String[] keyWhere() {
        // The condition and its single argument; a search hit with no requestId gives a null
        // argument.
        return new String[]{"requestId=?", requestId};
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdFlag() {
        return idFlag;
    }

    public void setIdFlag(String idFlag) {
        this.idFlag = idFlag;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(String sourceValue) {
        this.sourceValue = sourceValue;
    }
}
