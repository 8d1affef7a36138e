/*
 * Turns each BackUpUiModel from the view model into changes on BackUpActivity. The state code
 * starts or completes the matching LoadingButton, updates progress text, or shows result dialogs
 * and toasts. In each branch, type true means recovery and false means backup. A separate field t
 * reports a backup-record lookup and leads either to a toast or to a confirmation dialog backed by
 * RecoveryConfirmClickListener. The activity field is public so both dialog listeners can reach
 * the activity and its view model.
 */
package com.evnovik.im.activity

import androidx.lifecycle.Observer
import com.evnovik.im.R
import com.evnovik.im.activity.BackUpActivity.Companion.BACKUP_COMPLETE
import com.evnovik.im.activity.BackUpActivity.Companion.BACKUP_FAIL
import com.evnovik.im.activity.BackUpActivity.Companion.BACKUP_PROGRESS
import com.evnovik.im.activity.BackUpActivity.Companion.BACKUP_START
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.kxt.toDate
import com.evnovik.im.viewmodel.data.BackUpUiModel
import kotlinx.android.synthetic.main.activity_backup.*

internal class UiStateObserver(val activity: BackUpActivity) : Observer<BackUpUiModel> {

    // A null model or a null uiState is ignored. The state switch and the t check are independent,
    // so a single update can both change a button and show the record dialog.
    override fun onChanged(it: BackUpUiModel?) {
        it?.apply {
            uiState?.apply {
                when (state) {
                    BACKUP_START -> {
                        activity.btnAllBackUp.start()
                    }
                    BACKUP_PROGRESS -> {
                        if (type) {
                            activity.showRecoverProgress(progress)
                        } else {
                            activity.showUploadProgress(progress)
                        }
                    }
                    BACKUP_COMPLETE -> {
                        if (type) {
                            // After a successful recovery, the dialog's button finishes the
                            // activity. The backup success dialog has no listener, so the screen
                            // stays open.
                            DialogHelper.showSimpleDialog(activity, activity.getString(R.string.data_recovery_successded), FinishActivityClickListener(this@UiStateObserver), false).show()
                            activity.btnRecovery.complete()
                        } else {
                            DialogHelper.showSimpleDialog(activity, activity.getString(R.string.backup_succeeded), null, false).show()
                            activity.btnAllBackUp.complete()
                        }
                        // Called after either kind of success, never after a failure.
                        EventBusUtils.updateConversationAndCount()
                    }
                    BACKUP_FAIL -> {
                        if (type) {
                            activity.btnRecovery.complete()
                            toast(activity.getString(R.string.download_failed))
                        } else {
                            activity.btnAllBackUp.complete()
                            toast(activity.getString(R.string.upload_failed))
                        }
                    }
                }
                t?.apply {
                    // A null or empty fileId means no backup exists. Otherwise the record date is
                    // formatted into the confirmation prompt.
                    if (fileId.isNullOrEmpty()) {
                        toast(activity.getString(R.string.no_backup_data))
                    } else {
                        DialogHelper.showSimpleDialog(activity, activity.getString(R.string.query_a_backup_record_of, recordDate?.toDate()), RecoveryConfirmClickListener(this, this@UiStateObserver)).show()
                    }
                }
            }
        }
    }
}
