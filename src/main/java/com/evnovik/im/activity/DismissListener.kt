/*
 * A reusable dialog button listener that only dismisses the dialog it was clicked in; DISMISS is
 * one shared instance.
 */
package com.evnovik.im.activity

import android.content.DialogInterface

internal class DismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    companion object {
        val DISMISS = DismissListener()
    }
}
