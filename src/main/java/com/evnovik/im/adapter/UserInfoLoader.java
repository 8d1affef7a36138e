/*
 * Supplies the current user's profile from AppSharePre, as the lazy loader CallsAdapter uses; one
 * shared instance serves all callers.
 */
package com.evnovik.im.adapter;

import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.core.model.UserInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UserInfoLoader extends Lambda<UserInfo> implements Function0<UserInfo> {
    public static final UserInfoLoader INSTANCE = new UserInfoLoader();

    @Override
    public final UserInfo invoke() {
        return AppSharePre.getPersonalInfo();
    }

    UserInfoLoader() {
        // Arity zero, since invoke takes no arguments.
        super(0);
    }
}
