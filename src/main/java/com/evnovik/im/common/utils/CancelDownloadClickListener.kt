/*
 * Cancels the OkGo download tagged "download_file_tag" when a dialog button is clicked, dismissing
 * that dialog first; one shared instance is reused.
 */
package com.evnovik.im.common.utils

import android.content.DialogInterface

import com.lzy.okgo.OkGo

internal class CancelDownloadClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        OkGo.getInstance().cancelTag("download_file_tag")
    }

    companion object {
        /**
         * Holds no state, so this one instance can be attached to any number of dialogs.
         */
        val CANCEL_DOWNLOAD_CLICK_LISTENER = CancelDownloadClickListener()
    }
}
