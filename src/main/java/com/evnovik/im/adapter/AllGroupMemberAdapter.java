package com.evnovik.im.adapter;

import android.content.Context;

/**
 * The member grid of AllMemberActivity: the settings grid without its cap of ten, so every member
 * shows, followed by the add and delete cells.
 */
public class AllGroupMemberAdapter extends GroupMemberAdapter {

    public AllGroupMemberAdapter(Context context, String roomId, boolean isOwner, boolean isEncrypt) {
        super(context, roomId, isOwner, isEncrypt);
    }

    @Override
    public int getItemCount() {
        if (getData() == null || getData().isEmpty()) return 0;
        return getData().size() + 2;
    }
}
