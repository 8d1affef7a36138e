/*
 * Success handler for VerifyInfoActivity's long-press delete; it removes the bean from the shared
 * list and redraws the adapter.
 */
package com.evnovik.im.activity;

import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.AddFriendBean;

class RemoveFriendCallback extends BaseRequestCallback<Object> {
    @Override
    public void onSuccess(Object o) {
        // Removes the first element equal to bean rather than by position.
        activity.mDatas.remove(bean);
        activity.verifyInfoAdapter.notifyDataSetChanged();
    }

    final VerifyInfoActivity activity;
    final AddFriendBean bean;

    RemoveFriendCallback( VerifyInfoActivity activity, AddFriendBean bean) {
        this.activity = activity;
        this.bean = bean;
    }
}
