package com.rendara.bluebean

import helper.ChatHelper

import kotlin.jvm.internal.Ref

class GetMemberListRunnable(
    private val outer: GetMemberListFromDatabase,
    private val list: Ref.ObjectRef<List<GroupMember>?>
) : Runnable {

    override fun run() {
        if (outer.activity.groupInfo?.memberCount == 0) {
            outer.activity.groupInfo?.memberCount = list.element!!.size
            (outer.activity.groupInfo?.name + "(" + outer.activity.groupInfo?.memberCount + ")").apply {
                outer.activity.titleContent?.text = this
            }
            outer.activity.groupInfo?.replaceSave()
        }

        outer.activity.myMember =
            ChatHelper.getMyselfMemberInfo(list.element, outer.activity.userInfo!!)
        outer.activity.chatAdapter.setMemberList(list.element)
        outer.activity.sheetMemberAdapter.setData(list.element as List<GroupMember>)
        outer.activity.sheetMemberAdapter.setSuggestList(list.element as MutableList<GroupMember>)
        outer.activity.sheetMemberAdapter.notifyDataSetChanged()
    }

}
