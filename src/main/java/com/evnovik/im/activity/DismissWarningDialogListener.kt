/*
 * Dialog button listener that closes the dialog on any button, ignoring index n.
 */
package com.evnovik.im.activity

import android.content.DialogInterface

object DismissWarningDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, n: Int) {
        dialogInterface.dismiss()
    }
}
