/*
 * Shows a short toast with the given text through the ToastUtils singleton.
 */
package com.rendara.aillo.common.ext

import com.rendara.aillo.common.utils.ToastUtils

fun toast(
    content: String
) {
    ToastUtils.getInstance().shortToast(content)
}
