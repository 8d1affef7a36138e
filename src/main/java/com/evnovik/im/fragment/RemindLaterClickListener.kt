/*
 * Secondary button of the optional update dialog. It closes the dialog and records the running
 * version code in shared data under version_codes_key.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface
import com.evnovik.im.BuildConfig
import com.evnovik.im.common.utils.SharedDataTool

internal class RemindLaterClickListener(private val callback: CheckNewVersionCallback): DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Stores the same version code that CheckNewVersionCallback compares `code` against.
        SharedDataTool.setInt(callback.fragment.context, "version_codes_key", BuildConfig.VERSION_CODE)
    }
}
