package com.evnovik.im.common.listener;

/**
 * A click on a sticky group header: the position of the first item under it and the clicked view id.
 */
public interface OnGroupClickListener {
    void onClick(int position, int id);
}
