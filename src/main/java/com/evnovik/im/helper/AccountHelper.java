/*
 * Refreshes the locally stored user profile: verifyUser reads the saved personal info and passes
 * it to CommonInterface.getUserInfo. Its callback then writes the returned UserInfo back through
 * AppSharePre.setUserInfo.
 */
package com.evnovik.im.helper;

import android.content.Context;

import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.UserInfo;

import kotlin.jvm.internal.Intrinsics;

public final class AccountHelper {
    public static final AccountHelper INSTANCE = new AccountHelper();

    private AccountHelper() {
    }

    public static void verifyUser(Context context) {
        // The context is only null-checked; nothing else in the method reads it.
        Intrinsics.checkParameterIsNotNull(context, "context");
        UserInfo info = AppSharePre.getPersonalInfo();
        CommonInterface.INSTANCE.getUserInfo(info, new BaseRequestCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo t) {
                Intrinsics.checkParameterIsNotNull(t, "t");
                AppSharePre.setUserInfo(t);

            }

            @Override
            public void onFailure(Integer errorCode, String msg) {

            }
        });
    }
}
