/*
 * Handles the server reply to deleting a group from GroupListActivity. On success it purges the
 * group's local records, notifies other screens over EventBus and drops the row from the list; on
 * failure it only closes the progress prompt.
 */
package com.evnovik.im.activity;

import android.text.TextUtils;

import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.Conversation;
import com.evnovik.im.core.database.GroupInfo;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

class GroupDeleteCallback extends BaseRequestCallback<Object> {
   @Override
   public void onSuccess(Object o) {

      // Without a room id there is nothing to match, so the local rows are kept, but the list row
      // is still removed below.
      if (this.groupInfo != null && !TextUtils.isEmpty(this.groupInfo.getRoomId())) {
         DataSupport.deleteAll(ChatMessage.class, "roomid=?", this.groupInfo.getRoomId());
         DataSupport.deleteAll(GroupInfo.class, "roomid=?", this.groupInfo.getRoomId());
         DataSupport.deleteAll(Conversation.class, "roomid=?", this.groupInfo.getRoomId());
      }

      activity.dismissPromptView();
      EventBus.getDefault().post(new MessageEvent("GroupChatActivity", "clearGroupRecoder", null));
      EventBus.getDefault().post(new MessageEvent("chatFragment", "updateConversation", null));
      // position must still point at the same row, so the list should not change between the
      // request and this reply.
      activity.groupAdapter.removeData(position);
   }

   @Override
   public void onFailure(Integer code, String message) {
      activity.dismissPromptView();
   }

   final GroupListActivity activity;
   final GroupInfo groupInfo;
   final int position;

   GroupDeleteCallback( GroupListActivity activity, GroupInfo groupInfo, int position) {
      this.activity = activity;
      this.groupInfo = groupInfo;
      this.position = position;
   }
}
