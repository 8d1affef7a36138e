/*
 * Holds the kind of call in progress in the shared globalType field. Reading isCalling reports
 * whether a call is active and, if so, shows a toast.
 */
package com.evnovik.im.common.utils

import com.evnovik.im.common.R
import com.evnovik.im.common.context.AppContextWrapper

object VoipUtils {
    var globalType: String? = null
    val isCalling: Boolean
        get() {
            if (!globalType.isNullOrEmpty()) {
                // Only the exact value "video" shows the video tip; any other non-empty value
                // shows the voice tip.
                if (globalType == "video") {
                    ToastUtils.getInstance().shortToast(AppContextWrapper.getApplicationContext().getString(R.string.video_call_is_on_tips))
                } else {
                    ToastUtils.getInstance().shortToast(AppContextWrapper.getApplicationContext().getString(R.string.voice_call_is_on_tips))
                }
                return true
            }
            return false
        }
}
