package com.evnovik.im.activity

import com.evnovik.im.common.ext.AsyncContext
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.CryptoHelper
import com.evnovik.im.helper.SendHelper

class JoinGroupAsyncBlock(val callback: GroupJoinCallback,val info: GroupInfo) :
    (AsyncContext<GroupJoinCallback>) -> Unit {
    override fun invoke(bizContext: AsyncContext<GroupJoinCallback>) {
        val joinMessage = ChatHelper.createQRCodeJoinSystemMessage(info.roomId, info.userNames)
        // The group is saved before its conversation is made, so the list shows its name. For
        // encrypted groups, the message is flagged as crypto and the members synced before the
        // crypto system message is created.
        info.replaceSave()
        if (info.isEncryptGroup == 1) {
            info.isEncryptGroup = info.isEncryptGroup
            joinMessage.isCryptoMessage = 1
            CryptoHelper.getCryGroupMemberSynchronize(info.roomId)
            ChatHelper.createCryptoGroupSystemMessage(info.roomId, null, false, true)
        }
        SendHelper().notifyConversations(arrayListOf(joinMessage), true)
        // Clearing the deleted mark lets initView later treat the user as a member and open the
        // chat directly.
        val myGroupMember = GroupMemberDao.getGroupMemberOnly(info.roomId, AppSharePre.getId())
        myGroupMember?.let {
            myGroupMember.delFlag = "false"
            myGroupMember.replaceSave()
        }
        // Navigation must run on the UI thread.
        callback.activity.runOnUiThread(RunOnUiThreadRunnable(this))
    }
}
