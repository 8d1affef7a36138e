package com.evnovik.im.core.model;

/**
 * Typing state sent to the other side of a chat (InputModel.inTheInput).
 */
public enum InputEnum {
    CANCEL_INPUT(0),
    ENTERING(1);

    public final int value;

    InputEnum(int value) {
        this.value = value;
    }
}
