/*
 * Shared dialog button handler that cancels the dialog, whatever button index was pressed.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
