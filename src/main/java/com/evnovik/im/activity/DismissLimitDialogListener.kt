/*
 * Dialog button listener that dismisses the dialog whatever button index n arrives.
 */
package com.evnovik.im.activity

import android.content.DialogInterface

object DismissLimitDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, n: Int) {
        dialogInterface.dismiss()
    }
}
