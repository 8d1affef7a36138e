package com.evnovik.im.common.listener;

/**
 * Reports the touch state of the record button (pressed, recording, cancel...).
 */
public interface AudioTouchCallback {
    void onTouchCallback(int status);
}
