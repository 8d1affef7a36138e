/*
 * Zero-argument Kotlin callback passed by InviteClickListener; it opens ChatActivity for the
 * friend from the listener's activity.
 */
package com.evnovik.im.activity;

import com.evnovik.im.core.database.FriendInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OpenChatCallback extends Lambda<Unit> implements Function0<Unit> {
   

   @Override
   public Unit invoke() {
      this.openChat();
      return Unit.INSTANCE;
   }

   public final void openChat() {
      // The friend is marked as not encrypted before the chat starts, so ChatActivity receives it
      // with that flag cleared.
      friendInfo.setEncrypted(false);
      ChatActivity.Companion.start(inviteClickListener.activity, friendInfo);
   }

   final InviteClickListener inviteClickListener;
   final FriendInfo friendInfo;

   OpenChatCallback( InviteClickListener listener, FriendInfo info) {
      super(0);
      this.inviteClickListener = listener;
      this.friendInfo = info;
   }
}
