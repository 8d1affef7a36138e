/*
 * Pairs a key string with an IV string, both set once in the constructor; there are no setters, so
 * they cannot be replaced afterwards.
 */
package com.evnovik.im.core.model;

public class AesFileModel {
    private String cryptKey;
    private String ivString;

    public AesFileModel(String cryptKey, String ivString) {
        this.cryptKey = cryptKey;
        this.ivString = ivString;
    }

    public String getCryptKey() {
        return this.cryptKey;
    }

    public String getIvString() {
        return this.ivString;
    }
}
