/*
 * A request callback that stores a successful UserInfo through AppSharePre.setUserInfo and ignores
 * failures, the same handling as the inline callback in verifyUser.
 */
package com.evnovik.im.helper;

import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.UserInfo;

import kotlin.jvm.internal.Intrinsics;

public final class VerifyUserCallback extends BaseRequestCallback<UserInfo> {
    VerifyUserCallback() {
    }

    @Override
    public void onSuccess(UserInfo t) {
        Intrinsics.checkParameterIsNotNull(t, "t");
        AppSharePre.setUserInfo(t);


    }

    @Override
    public void onFailure(Integer ErrorCode, String msg) {

    }
}
