package com.evnovik.im.core.model;

/**
 * Outcome of a share: sent, failed, a file too big, or more than nine items.
 */
public enum ShareState {
    SUCCESS, FAILED, LIMIT, LIMIT_COUNT
}
