/*
 * Screen for backing up chat records, either all of them or selected conversations, and for
 * restoring them from a backup record. Button clicks go through onClick, which asks
 * BackUpViewModel to back up or to look up the backup record, or opens a selection screen whose
 * result starts a selective backup. The view model reports back through its uiState LiveData. The
 * observer turns each state into button loading animations, progress text, dialogs and toasts, and
 * its type flag tells a recovery apart from a backup. Each LoadingButton's listener hides the
 * other buttons while it runs and shows them again when it finishes.
 */
package com.rendara.bluebean

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import base.BaseToolbarActivity
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.widget.LoadingButton
import com.rendara.aillo.core.response.BackUpResponse
import helper.MessageHelper
import kxt.toDate
import viewmodel.BackUpViewModel
import viewmodel.ViewModelFactory
import viewmodel.data.BackUpUiModel

/**
 * 聊天记录备份activity
 */
class BackUpActivity : BaseToolbarActivity() {

    /**
     * Created on first access through ViewModelFactory and scoped to this activity, so the same
     * instance survives configuration changes.
     */
    val backUpViewModel: BackUpViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory()).get(BackUpViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        title = getString(R.string.backup)
    }

    /**
     * Every lookup below expects the views from activity_backup to exist.
     */
    override fun initView() {
        super.initView()
        findViewById<LoadingButton>(R.id.btnAllBackUp)
            .setEnableShrink(false)
            .setOnLoadingListener(object : LoadingButton.OnLoadingListenerAdapter() {

                // A full backup relabels its button and hides selective backup and recovery, so
                // neither can be clicked while it runs.
                override fun onLoadingStart() {
                    super.onLoadingStart()
                    findViewById<LoadingButton>(R.id.btnAllBackUp).text = getString(R.string.backing_up)
                    findViewById<Button>(R.id.btnSelectBackUp).visibility = View.GONE
                    findViewById<LoadingButton>(R.id.btnRecovery).visibility = View.GONE
                }

                // Brings the other buttons back and hides the backup progress text; the button's
                // own label is not reset here.
                override fun onCompleted() {
                    super.onCompleted()
                    findViewById<Button>(R.id.btnSelectBackUp).visibility = View.VISIBLE
                    findViewById<LoadingButton>(R.id.btnRecovery).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvBackUpProgress).visibility = View.GONE
                }
            })

        findViewById<LoadingButton>(R.id.btnRecovery)
            .setEnableShrink(false)
            .setOnLoadingListener(object : LoadingButton.OnLoadingListenerAdapter() {

                // Recovery mirrors the backup listener: it relabels its button and hides both
                // backup buttons.
                override fun onLoadingStart() {
                    super.onLoadingStart()
                    findViewById<LoadingButton>(R.id.btnRecovery).text = getString(R.string.recovering)
                    findViewById<LoadingButton>(R.id.btnAllBackUp).visibility = View.GONE
                    findViewById<Button>(R.id.btnSelectBackUp).visibility = View.GONE
                }

                override fun onCompleted() {
                    super.onCompleted()
                    findViewById<LoadingButton>(R.id.btnAllBackUp).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btnSelectBackUp).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvRecoveryProgress).visibility = View.GONE
                }
            })

        // All three buttons share onClick, so the @SingleClick annotation covers each of them.
        findViewById<Button>(R.id.btnSelectBackUp).setOnClickListener { onClick(it) }
        findViewById<LoadingButton>(R.id.btnAllBackUp).setOnClickListener { onClick(it) }
        findViewById<LoadingButton>(R.id.btnRecovery).setOnClickListener { onClick(it) }

        //observe
        val uiStateObserver = Observer<BackUpUiModel> {
            // A null model or null uiState is ignored. The state branch and the t branch are
            // checked separately, so one emission can drive both.
            it?.uiState?.apply {
                when (state) {
                    //开始状态
                    BACKUP_START -> {
                        //上传
                        findViewById<LoadingButton>(R.id.btnAllBackUp).start()
                    }

                    //进度更新
                    BACKUP_PROGRESS -> {

                        // A true type means a recovery is in progress; false means a backup
                        // upload.
                        if (type) {
                            showRecoverProgress(progress)
                        } else {
                            showUploadProgress(progress)
                        }
                    }

                    //完成状态
                    BACKUP_COMPLETE -> {
                        // After a successful recovery, the dialog's button closes this activity.
                        if (type) {
                            DialogHelper.showSimpleDialog(this@BackUpActivity,
                                    getString(R.string.data_recovery_successded),
                                    DialogInterface.OnClickListener { dialog, which -> finish() },
                                    false)
                                    .show()
                            findViewById<LoadingButton>(R.id.btnRecovery).complete()
                        } else {
                            //上传成功
                            DialogHelper.showSimpleDialog(this@BackUpActivity, getString(R.string.backup_succeeded), null, false).show()
                            findViewById<LoadingButton>(R.id.btnAllBackUp).complete()
                        }
                        // Runs after either kind of completion and refreshes conversations with a
                        // null argument.
                        MessageHelper.updateConversation(null)
                    }

                    //错误状态
                    BACKUP_FAIL -> {
                        // On failure, the button matching the operation stops loading and a toast
                        // reports a download or upload failure.
                        if (type) {
                            findViewById<LoadingButton>(R.id.btnRecovery).complete()
                            getString(R.string.download_failed).toast()
                        } else {
                            findViewById<LoadingButton>(R.id.btnAllBackUp).complete()
                            getString(R.string.upload_failed).toast()
                        }
                    }
                }

                // t is a BackUpResponse; a null or empty fileId is treated as having no backup
                // data.
                t?.apply {
                    if (fileId.isNullOrEmpty()) {
                        getString(R.string.no_backup_data).toast()
                    } else {
                        // If recordDate is null, null is passed into the format string in place of
                        // a date.
                        val msg = getString(R.string.query_a_backup_record_of, recordDate?.toDate())
                        DialogHelper.showSimpleDialog(this@BackUpActivity, msg, object : DialogInterface.OnClickListener {

                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // this@apply is the response held in t, so recovery uses exactly
                                // the record shown in the dialog.
                                val response: BackUpResponse = this@apply
                                dialog?.dismiss()
                                // Recovery starts only after the user confirms; the button enters
                                // its loading state before the view model is called.
                                findViewById<LoadingButton>(R.id.btnRecovery).start()
                                backUpViewModel.recovery(response)
                            }
                        }).show()
                    }
                }
            }
        }

        // The observer is bound to this activity's lifecycle, so it gets updates only while the
        // activity is active and is removed on destroy.
        backUpViewModel.uiState.observe(this, uiStateObserver)
    }

    /**
     * Makes the text visible before updating it, because onCompleted hides it after each backup.
     */
    fun showUploadProgress(msg: String) {

        if (findViewById<TextView>(R.id.tvBackUpProgress).visibility == View.GONE) {
            findViewById<TextView>(R.id.tvBackUpProgress).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tvBackUpProgress).text = msg
    }

    /**
     * Same as showUploadProgress, but for the recovery progress text.
     */
    fun showRecoverProgress(msg: String) {

        if (findViewById<TextView>(R.id.tvRecoveryProgress).visibility == View.GONE) {
            findViewById<TextView>(R.id.tvRecoveryProgress).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tvRecoveryProgress).text = msg
    }

    /**
     * The recovery button does not restore directly. It passes true to getBackUpRecord, and the
     * observer's t branch asks the user to confirm before recovery runs.
     */
    @SingleClick
    private fun onClick(v: View?) {

        when (v?.id) {
            R.id.btnSelectBackUp -> {
                val intent = Intent(this, BackUpSelectActivity::class.java)
                startActivityForResult(intent, BACK_UP_SELECT_RESULT_CODE)
            }

            R.id.btnAllBackUp -> {
                backUpViewModel.backUp()
            }

            R.id.btnRecovery -> {
                backUpViewModel.getBackUpRecord(true)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK return from the selection screen, under request code 101, triggers a
        // backup. A list missing under "result" does nothing.
        if (requestCode == BACK_UP_SELECT_RESULT_CODE && resultCode == RESULT_OK) {

            val list = data?.getSerializableExtra("result") as ArrayList<IConversation>?
            list?.apply {
                backUpViewModel.backUp(this)
            }
        }
    }

    companion object {

        /**
         * Request code that pairs startActivityForResult with onActivityResult.
         */
        private const val BACK_UP_SELECT_RESULT_CODE = 101

        /**
         * State codes compared against uiState.state in the observer.
         */
        const val BACKUP_START = 1

        const val BACKUP_FILE_COMPLETE = 2

        const val BACKUP_PROGRESS = 4

        const val BACKUP_COMPLETE = 5

        const val BACKUP_FAIL = 6
    }
}
