/*
 * Screen for backing up all data, backing up a chosen selection, or restoring from a backup,
 * driven by a BackUpViewModel whose uiState is handled by UiStateObserver. Button clicks go
 * through onClick, which either opens the selection screen or calls the view model. A selection
 * result comes back through onActivityResult and is then backed up. While one LoadingButton is
 * loading, the other action buttons are hidden, and they reappear when it completes.
 * UiStateObserver calls the progress methods and the buttons' start and complete, which is why
 * those members are internal.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.widget.LoadingButton
import com.evnovik.im.viewmodel.BackUpViewModel
import com.evnovik.im.viewmodel.ViewModelFactory
import kotlinx.android.synthetic.main.activity_backup.*

class BackUpActivity : BaseToolbarActivity() {

    // Created on first access through the factory. It is internal so UiStateObserver and
    // RecoveryConfirmClickListener can call backUp and recovery on it.
    internal val backUpViewModel: BackUpViewModel by lazy { ViewModelProviders.of(this, ViewModelFactory()).get(BackUpViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup)
        title = getString(R.string.backup)
    }

    @SuppressLint("StringFormatMatches")
    override fun initView() {
        super.initView()
        // Shrinking is disabled on this LoadingButton. While a backup runs, the button shows the
        // backing-up text and the select and recovery buttons are hidden until onCompleted
        // restores them and hides the progress text.
        btnAllBackUp.setEnableShrink(false)
            .setOnLoadingListener(object : LoadingButton.OnLoadingListenerAdapter() {
                override fun onLoadingStart() {
                    super.onLoadingStart()
                    btnAllBackUp.text = getString(R.string.backing_up)
                    btnSelectBackUp.visibility = View.GONE
                    btnRecovery.visibility = View.GONE
                }

                override fun onCompleted() {
                    super.onCompleted()
                    btnSelectBackUp.visibility = View.VISIBLE
                    btnRecovery.visibility = View.VISIBLE
                    tvBackUpProgress.visibility = View.GONE
                }
            })
        // Mirrors the backup button. During a recovery both backup buttons are hidden, and the
        // recovery progress text is hidden again on completion.
        btnRecovery.setEnableShrink(false)
            .setOnLoadingListener(object : LoadingButton.OnLoadingListenerAdapter() {
                override fun onLoadingStart() {
                    super.onLoadingStart()
                    btnRecovery.text = getString(R.string.recovering)
                    btnAllBackUp.visibility = View.GONE
                    btnSelectBackUp.visibility = View.GONE
                }

                override fun onCompleted() {
                    super.onCompleted()
                    btnAllBackUp.visibility = View.VISIBLE
                    btnSelectBackUp.visibility = View.VISIBLE
                    tvRecoveryProgress.visibility = View.GONE
                }
            })
        // All three buttons share the one @SingleClick-annotated handler.
        btnSelectBackUp.setOnClickListener { onClick(it) }
        btnAllBackUp.setOnClickListener { onClick(it) }
        btnRecovery.setOnClickListener { onClick(it) }
        // Registered after the button listeners are set, so any state update that starts or
        // completes a button finds it already configured.
        backUpViewModel.uiState.observe(this, UiStateObserver(this))
    }

    @SingleClick
    private fun onClick(view: View?) {
        when (view?.id) {
            // Selective backup waits for the selection screen's result. Full backup goes straight
            // to the view model. Recovery first asks for the backup record (true) rather than
            // restoring at once; the restore only starts after the user confirms the dialog shown
            // for that record.
            com.rendara.bluebean.R.id.btnSelectBackUp -> {
                startActivityForResult(Intent(this, BackUpSelectActivity::class.java), BACK_UP_SELECT_RESULT_CODE)
            }
            com.rendara.bluebean.R.id.btnAllBackUp -> {
                backUpViewModel.backUp()
            }
            com.rendara.bluebean.R.id.btnRecovery -> {
                backUpViewModel.getBackUpRecord(true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for this request code is handled. The "result" extra is read as a list
        // of ints and passed to backUp; a cancelled selection or a missing extra starts nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == BACK_UP_SELECT_RESULT_CODE) {
            val list: ArrayList<Int>? = data?.getSerializableExtra("result") as ArrayList<Int>?
            list?.let { backUpViewModel.backUp(it) }
        }
    }

    internal fun showUploadProgress(progress: String?) {
        // The text view is made visible again on each new run, because onCompleted hides it. Later
        // calls only replace the text.
        if (tvBackUpProgress.visibility == View.GONE) {
            tvBackUpProgress.visibility = View.VISIBLE
        }
        tvBackUpProgress.text = progress
    }

    // Same pattern as showUploadProgress, but for the recovery progress text that the recovery
    // button's onCompleted hides.
    internal fun showRecoverProgress(progress: String?) {
        if (tvRecoveryProgress.visibility == View.GONE) {
            tvRecoveryProgress.visibility = View.VISIBLE
        }
        tvRecoveryProgress.text = progress
    }

    companion object {
        /**
         * State codes that UiStateObserver compares against the model's state to drive the
         * buttons, progress text and dialogs.
         */
        const val BACKUP_START = 1
        const val BACKUP_FILE_COMPLETE = 2
        const val BACKUP_PROGRESS = 4
        const val BACKUP_COMPLETE = 5
        const val BACKUP_FAIL = 6
        /**
         * Request code passed when opening the selection screen and checked again in
         * onActivityResult.
         */
        private const val BACK_UP_SELECT_RESULT_CODE = 101
    }
}
