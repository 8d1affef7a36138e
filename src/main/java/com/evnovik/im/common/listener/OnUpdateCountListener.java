package com.evnovik.im.common.listener;

/**
 * Reports a changed selection: the index of the item or the new count, as the adapter defines.
 */
public interface OnUpdateCountListener {
    void onUpdateCount(int count);
}
