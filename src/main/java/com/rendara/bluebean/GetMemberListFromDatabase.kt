package com.rendara.bluebean

import com.rendara.aillo.common.ext.AsyncContext

import helper.DataHelper
import helper.GroupMemberDao

import kotlin.jvm.internal.Ref

class GetMemberListFromDatabase(val activity: GroupChatActivity) :
    Function1<AsyncContext<GroupChatActivity>, Unit> {

    override fun invoke(receiver: AsyncContext<GroupChatActivity>) {
        val list =
            Ref.ObjectRef<List<GroupMember>?>().apply {
                element = GroupMemberDao.getGroupMembers(activity.groupInfo?.roomId ?: "")
            }
        if (list.element?.isNotEmpty() == true) {
            DataHelper.setGroupMembers(list.element as MutableList<GroupMember>)
            activity.sendUtils?.setGroupMembers(list.element as MutableList<GroupMember>)
            list.element = (DataHelper.sortByGroupMembersByManager(list.element as MutableList<GroupMember>)) as List<GroupMember>?
            activity.handler.postDelayed(
                GetMemberListRunnable(
                    this,
                    list
                ), 200L
            )
        }
    }

}
