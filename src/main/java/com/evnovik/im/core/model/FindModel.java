package com.evnovik.im.core.model;

import java.io.Serializable;

/**
 * The account whose password was just reset, handed back to the login screen to fill it in.
 */
public class FindModel implements Serializable {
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
}
