/*
 * Supplies the logged-in user's info from AppSharePre as a no-argument function, so it can serve
 * as a lazy initializer. The shared INSTANCE holds no state of its own.
 */
package com.evnovik.im.adapter;

import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.core.model.UserInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UserInfoProvider extends Lambda<UserInfo> implements Function0<UserInfo> {
    public static final UserInfoProvider INSTANCE = new UserInfoProvider();

    @Override
    public final UserInfo invoke() {
        return AppSharePre.getPersonalInfo();
    }

    UserInfoProvider() {
        // An arity of 0 matches Function0, which takes no arguments.
        super(0);
    }
}
