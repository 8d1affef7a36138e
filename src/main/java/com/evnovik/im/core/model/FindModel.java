/*
 * Carries a phone number, password and dialling code between screens as an Android Parcelable:
 * writeToParcel flattens the three strings, and CREATOR rebuilds the object from a Parcel through
 * the three-argument constructor.
 */
package com.evnovik.im.core.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account whose password was just reset, handed back to the login screen to fill it in.
 */
public class FindModel implements Parcelable {
    private String mobile;
    private String password;
    private String dialCode;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public FindModel(String mobile, String password, String dialCode) {
        this.mobile = mobile;
        this.password = password;
        this.dialCode = dialCode;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order mobile, password, dialCode is the contract with createFromParcel; since
        // all three are strings, reordering either side swaps values without any error.
        out.writeString(mobile);
        out.writeString(password);
        out.writeString(dialCode);
    }

    /**
     * Android finds the unparceling factory through this public static field named CREATOR, so
     * renaming it breaks reading the object back.
     */
    public static final Creator<FindModel> CREATOR = new Creator<FindModel>() {
        @Override
        public FindModel createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill mobile, password and
            // dialCode in the order writeToParcel wrote them.
            return new FindModel(in.readString(), in.readString(), in.readString());
        }

        @Override
        public FindModel[] newArray(int size) {
            return new FindModel[size];
        }
    };
}
