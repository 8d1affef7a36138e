package com.evnovik.im.common.utils;

import com.evnovik.im.core.database.Conversation;

import java.util.Comparator;

/**
 * The order of the conversation list: pinned ones (topStatus "2") first, then the newest first.
 */
public class ConversationCompare implements Comparator<Conversation> {
    @Override
    public int compare(Conversation o1, Conversation o2) {
        boolean top1 = "2".equals(o1.getTopStatus());
        boolean top2 = "2".equals(o2.getTopStatus());
        if (top1 != top2) return top1 ? -1 : 1;
        return Long.compare(o2.getTimestamp(), o1.getTimestamp());
    }
}
