package com.evnovik.im.common.listener;

/**
 * Names the group (the sticky header text) of the item at a position.
 */
public interface GroupListener {
    String getGroupName(int position);
}
