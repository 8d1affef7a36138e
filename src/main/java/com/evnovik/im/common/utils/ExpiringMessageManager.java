package com.evnovik.im.common.utils;

/**
 * The application's holder for the countdown of disappearing messages. The countdown itself runs
 * where the messages are shown (TimerTextView, the preview screen), from each message's
 * expiresStart and fd.
 */
public class ExpiringMessageManager {
    public ExpiringMessageManager() {
    }
}
