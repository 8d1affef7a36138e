package com.evnovik.im.core.model;

/**
 * The dialling code found for the device's region (e.g. "86").
 */
public class TelCodeModel {
    private String tel;

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
