/*
 * Closes the dialog on any button press; the companion holds one shared instance for reuse.
 */
package com.evnovik.im.adapter

import android.content.DialogInterface

class DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
    companion object {
        val dismissListener = DismissClickListener()
    }
}
