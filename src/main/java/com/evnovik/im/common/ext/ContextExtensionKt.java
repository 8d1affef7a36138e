/*
 * Shows the given text as a toast through the ToastUtils singleton, with either the short or the
 * long display duration.
 */
package com.evnovik.im.common.ext;

import com.evnovik.im.common.utils.ToastUtils;

public final class ContextExtensionKt {
    public static final void toast(String content) {
        ToastUtils.getInstance().shortToast(content);
    }

    public static final void toastToLong(String content) {
        ToastUtils.getInstance().longToast(content);
    }
}
