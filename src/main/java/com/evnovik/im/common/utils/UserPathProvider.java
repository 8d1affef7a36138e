/*
 * Computes the MD5 of the stored user id that names each user's hidden favorites folder; its
 * single instance initializes AttachmentManager's lazy field.
 */
package com.evnovik.im.common.utils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class UserPathProvider extends Lambda<String> implements Function0<String> {
    public static final UserPathProvider INSTANCE = new UserPathProvider();

    @Override
    public java.lang.String invoke() {
        return com.evnovik.im.common.utils.MD5Util.md5Encode(com.evnovik.im.common.utils.AppSharePre.getId());
    }

    UserPathProvider() {
        super(0);
    }
}
