package com.evnovik.im.core.model;

/**
 * A Signal ciphertext: its type (whisper or pre-key message) and the Base64 body.
 */
public class MessageModel {
    private int type;
    private String body;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
