package com.evnovik.im.adapter

import android.content.Context

/**
 * The member grid of AllMemberActivity: the settings grid without its cap of ten, so every member
 * shows, followed by the add and delete cells.
 */
class AllGroupMemberAdapter(context: Context, roomId: String?, isOwner: Boolean, isEncrypt: Boolean) :
    GroupMemberAdapter(context, roomId, isOwner, isEncrypt) {

    override fun getItemCount(): Int = if (data.isNullOrEmpty()) 0 else data.size + 2

    override fun setInvite(invite: Boolean, isOwner: Boolean) = super.setInvite(invite, isOwner)
}
