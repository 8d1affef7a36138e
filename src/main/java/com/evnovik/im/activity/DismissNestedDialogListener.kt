/*
 * Dialog button listener that dismisses its dialog; the button index n is ignored.
 */
package com.evnovik.im.activity

import android.content.DialogInterface

object DismissNestedDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, n: Int) {
        dialogInterface.dismiss()
    }
}
