/*
 * A stateless, shared click handler that only dismisses the dialog that was clicked.
 */
package com.evnovik.im.activity

import android.content.DialogInterface

internal object DismissDialogListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
