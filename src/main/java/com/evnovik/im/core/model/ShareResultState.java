package com.evnovik.im.core.model;

/**
 * How a share from another app ended.
 */
public class ShareResultState {
    private ShareState state;

    public ShareState getState() {
        return state;
    }

    public void setState(ShareState state) {
        this.state = state;
    }

    public ShareResultState(ShareState state) {
        this.state = state;
    }
}
