package com.evnovik.im.core.model;

/**
 * A Signal ciphertext: its type (whisper or pre-key message) and its bytes.
 */
public class MessageModel {
    private int type;
    private byte[] body;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
