/*
 * Mutable bean for one contact entry: an id, a name, current and old phone, an int version and
 * four boolean flags that are all false until set. The fields are package-private, so classes in
 * this package can read or write them without the accessors. The boolean getters are named isNew,
 * isUpdate, isChange and isDelete, and the matching setters drop the "is", as in setNew and
 * setDelete.
 */
package com.evnovik.im.core.model;

public class ContactPersonVersionModel {
    /**
     * The field is spelled Id, but its accessors are getId and setId.
     */
    long Id;
    boolean isChange;
    boolean isDelete;
    boolean isNew;
    boolean isUpdate;
    String name;
    String oldPhone;
    String phone;
    /**
     * Primitive int, so the version starts at 0 until set.
     */
    int version;

    public long getId() {
        return this.Id;
    }

    public String getName() {
        return this.name;
    }

    public String getOldPhone() {
        return this.oldPhone;
    }

    public String getPhone() {
        return this.phone;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isChange() {
        return this.isChange;
    }

    public boolean isDelete() {
        return this.isDelete;
    }

    public boolean isNew() {
        return this.isNew;
    }

    public boolean isUpdate() {
        return this.isUpdate;
    }

    public void setChange(boolean isChange) {
        this.isChange = isChange;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public void setId(long id) {
        this.Id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setOldPhone(String oldPhone) {
        this.oldPhone = oldPhone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
