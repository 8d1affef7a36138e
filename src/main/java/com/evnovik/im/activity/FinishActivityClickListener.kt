/*
 * Dialog click listener that finishes the backup screen held by its UiStateObserver, whichever
 * dialog button was pressed.
 */
package com.evnovik.im.activity

import android.content.DialogInterface

internal class FinishActivityClickListener(private val observer: UiStateObserver) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        observer.activity.finish()
    }
}
