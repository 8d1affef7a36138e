/*
 * Confirm handler for a found backup record. It dismisses the dialog, puts the recovery button
 * into its loading state, and asks the view model to restore that record.
 */
package com.evnovik.im.activity

import android.content.DialogInterface
import com.evnovik.im.core.response.BackUpResponse
import kotlinx.android.synthetic.main.activity_backup.*

internal class RecoveryConfirmClickListener(private val response: BackUpResponse, private val observer: UiStateObserver) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        observer.activity.btnRecovery.start()
        observer.activity.backUpViewModel.recovery(response)
    }
}
