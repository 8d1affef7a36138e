/*
 * Handles taps on the user info button. With no room id it opens FriendVerifyActivity for the
 * bean. With a room id it looks up the stored friend and passes it to
 * CommonHelper.cryptoSettingCallback, with OpenChatCallback and InitiationFailureCallback as the
 * two outcomes.
 */
package com.evnovik.im.activity;

import android.view.View;

import com.evnovik.im.common.utils.CommonHelper;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.model.AddFriendBean;

import org.litepal.crud.DataSupport;

final class InviteClickListener implements View.OnClickListener {

   @Override
   public final void onClick(View it) {
      AddFriendBean currentBean = this.bean;
       CharSequence roomId;
       if (currentBean != null) {

           roomId = currentBean.getRoomId();

       }else{
           roomId = null;
       }

      // A null bean also lands here, so FriendVerifyActivity.start can receive null.
      if ((roomId == null || roomId.length() == 0)) {
          FriendVerifyActivity.start(activity, bean);
      } else {
          FriendInfo friendInfo = DataSupport.where("friend_id=?", currentBean != null ? currentBean.getIdFlag() : null).findFirst(FriendInfo.class);
          // With no local FriendInfo row for this id, the tap does nothing.
          if (friendInfo != null) {
              UserInfoActivity.Companion.closeActivityExceptMain();
              CommonHelper.INSTANCE.cryptoSettingCallback(activity, friendInfo, new OpenChatCallback(this, friendInfo), new InitiationFailureCallback(this));

          }
      }
   }

   final UserInfoActivity activity;
   final AddFriendBean bean;

   InviteClickListener( UserInfoActivity activity,  AddFriendBean bean) {
      this.activity = activity;
      this.bean = bean;
   }
}
