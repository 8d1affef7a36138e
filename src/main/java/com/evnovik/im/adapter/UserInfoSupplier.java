/*
 * Supplies the signed-in user's profile as a zero-argument Kotlin function, so the shared INSTANCE
 * can back a Kotlin lazy property.
 */
package com.evnovik.im.adapter;

import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.core.model.UserInfo;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UserInfoSupplier extends Lambda implements Function0 {
    public static final UserInfoSupplier INSTANCE = new UserInfoSupplier();

    @Override
    public final UserInfo invoke() {
        return AppSharePre.getPersonalInfo();
    }

    UserInfoSupplier() {
        // Arity 0 matches Function0's no-argument invoke.
        super(0);
    }
}
