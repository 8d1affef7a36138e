package com.evnovik.im.core.model;

import java.util.List;

/**
 * The body of the create-group request: name, the ids of the members picked, the creator (who
 * operates), the members with name and avatar, whether the group is end-to-end encrypted and
 * whether it is a thousand-member group.
 */
public class CreateGroupModel {
    private String name;
    private List<String> userIds;
    private MyMemberBean operInfo;
    private List<MyMemberBean> members;
    private boolean encrypt;
    private boolean isThousands;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public MyMemberBean getOperInfo() {
        return operInfo;
    }

    public void setOperInfo(MyMemberBean operInfo) {
        this.operInfo = operInfo;
    }

    public List<MyMemberBean> getMembers() {
        return members;
    }

    public void setMembers(List<MyMemberBean> members) {
        this.members = members;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public boolean getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public boolean isThousands() {
        return isThousands;
    }

    public void setThousands(boolean isThousands) {
        this.isThousands = isThousands;
    }

    public CreateGroupModel(String name, List<String> userIds, MyMemberBean operInfo, List<MyMemberBean> members,
                            boolean encrypt, boolean isThousands) {
        this.name = name;
        this.userIds = userIds;
        this.operInfo = operInfo;
        this.members = members;
        this.encrypt = encrypt;
        this.isThousands = isThousands;
    }
}
