/*
 * Shows and edits one download-settings record: three rows choose a download state through a
 * dialog, and two switches set auto-save flags. Each change is written to the record, persisted
 * with saveOrUpdate and pushed back into the view model. The view model's observer then redraws
 * every row from the record. The record loaded in initView is the single object that the dialog
 * callbacks change and pass to setValue.
 */
package com.rendara.bluebean

import android.content.DialogInterface
import android.os.Bundle
import androidx.lifecycle.Observer
import base.BaseToolbarActivity
import com.rendara.aillo.common.listener.AssertedSuccessListener
import com.rendara.aillo.common.listener.ListenableFuture
import com.rendara.aillo.common.listener.SettableFuture
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.core.database.DownloadSettingRecord
import com.rendara.aillo.core.database.dao.DownloadSettingHelper
import kotlinx.android.synthetic.main.activity_download_setting.*
import viewmodel.DataViewModel

class DownloadSettingActivity : BaseToolbarActivity() {

    /**
     * Created lazily, so the observer is registered on the first access, which is the setValue
     * call in initView. Each emitted record refreshes all five views and replaces both switch
     * click listeners, so those listeners always write to the record emitted last.
     */
    private val viewModel: DataViewModel<DownloadSettingRecord> by lazy {
        DataViewModel<DownloadSettingRecord>().apply {
            observe(this@DownloadSettingActivity, Observer {
                tvPhotoDownloadToggle.text = getDownloadState(it.photoDownloadState)
                tvVideoDownloadToggle.text = getDownloadState(it.videoDownloadState)
                tvFileDownloadToggle.text = getDownloadState(it.fileDownloadState)
                swPhotoAutoSave.isChecked = it.isPhotoAutoSaveState
                swVideoAutoSave.isChecked = it.isVideoAutoSaveState
                // Inverts the switch's current checked value, applies it to both the switch and
                // the record, and then persists the record.
                swPhotoAutoSave.setOnClickListener { _ ->
                    val checkState = !swPhotoAutoSave.isChecked
                    swPhotoAutoSave.isChecked = checkState
                    it.isPhotoAutoSaveState = checkState
                    it.saveOrUpdate()
                }
                swVideoAutoSave.setOnClickListener { _ ->
                    val checkState = !swVideoAutoSave.isChecked
                    swVideoAutoSave.isChecked = checkState
                    it.isVideoAutoSaveState = checkState
                    it.saveOrUpdate()
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_setting)
    }

    override fun initView() {
        super.initView()
        setTitle(getString(R.string.setting))
        val downloadSettingRecord = DownloadSettingHelper.getDownloadSettingRecord()
        viewModel.setValue(downloadSettingRecord)
        // All three row handlers share the same pattern and differ only in which field they set.
        // They wait for the dialog's future, store the chosen state on the shared record, persist
        // it, and re-emit it so the observer updates the row's label.
        llPhotoDownloadToggle.setOnClickListener {
            val future = showDownloadDialog()
            future.addListener(object : AssertedSuccessListener<Int>() {
                override fun onSuccess(result: Int) {
                    // This reads the value through future.get(), which holds the same number as
                    // result once onSuccess runs.
                    downloadSettingRecord.photoDownloadState = future.get()
                    downloadSettingRecord.saveOrUpdate()
                    viewModel.setValue(downloadSettingRecord)
                }
            })
        }
        llVideoDownloadToggle.setOnClickListener {
            val future = showDownloadDialog()
            future.addListener(object : AssertedSuccessListener<Int>() {
                override fun onSuccess(result: Int) {
                    downloadSettingRecord.videoDownloadState = future.get()
                    downloadSettingRecord.saveOrUpdate()
                    viewModel.setValue(downloadSettingRecord)
                }
            })
        }
        llFileDownloadToggle.setOnClickListener {
            val future = showDownloadDialog()
            future.addListener(object : AssertedSuccessListener<Int>() {
                override fun onSuccess(result: Int) {
                    downloadSettingRecord.fileDownloadState = future.get()
                    downloadSettingRecord.saveOrUpdate()
                    viewModel.setValue(downloadSettingRecord)
                }
            })
        }
    }

    /**
     * Returns at once with an unset future, which is completed later from the dialog's item
     * callback. Only positions 0 to 2 set a value, so any other position leaves the future unset
     * and no listener fires.
     */
    private fun showDownloadDialog(): ListenableFuture<Int> {
        val settableFuture = SettableFuture<Int>()
        val prompts = arrayOf(
            getString(R.string.wi_fi_and_cellular),
            "WI-FI",
            getString(R.string.closed)
        )
        // Item positions map to states 1 (Wi-Fi and cellular), 2 (Wi-Fi only), 3 (closed)
        DialogHelper.showItemsChooseDialog(this, prompts, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            when (which) {
                0 -> {
                    settableFuture.set(1)
                }
                1 -> {
                    settableFuture.set(2)
                }
                2 -> {
                    settableFuture.set(3)
                }
            }
        }).show()
        return settableFuture
    }

    /**
     * This is the reverse of the dialog mapping. Any value other than 1 or 2 falls into the else
     * branch, so both 3 and an unset 0 show the "closed" text.
     */
    private fun getDownloadState(downloadState: Int): String {
        return when (downloadState) {
            1 -> {
                getString(R.string.wi_fi_and_cellular)
            }
            2 -> {
                "WI-FI"
            }
            else -> {
                getString(R.string.closed)
            }
        }
    }
}
