/*
 * Singleton click listener that dismisses the dialog it is attached to, if there is one.
 */
package com.evnovik.im.activity

import android.content.DialogInterface

object GroupQRCodeDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
