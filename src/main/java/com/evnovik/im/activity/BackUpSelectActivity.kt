/*
 * Shows a selectable list of items that can be backed up and sends the chosen items back to the
 * caller as the activity result. The adapter reports each selection change, and the activity
 * forwards the full current selection to the view model. The view model's `uiState` then supplies
 * the list data and a file-size label. `loadLocals` starts the initial load, and the right toolbar
 * button ends the screen with the selection.
 */
package com.evnovik.im.activity

import com.evnovik.im.adapter.BackUpSelectAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.listener.OnUpdateCountListener
import com.evnovik.im.common.utils.DisplayUtils
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_backup_select.*
import com.evnovik.im.viewmodel.BackUpSelectViewModel
import com.evnovik.im.viewmodel.ViewModelFactory
import com.evnovik.im.viewmodel.data.BackUpUiModel
import com.evnovik.im.views.DividerItemDecoration

class BackUpSelectActivity: BaseToolbarActivity() {

    /**
     * Created lazily on first use, so the same instance serves the list, the selection listener
     * and the result intent.
     */
    private val mAdapter by lazy {
        BackUpSelectAdapter()
    }

    /**
     * Obtained through `ViewModelProviders`, so it is scoped to this activity and kept across
     * configuration changes.
     */
    private val backUpSelectViewModel: BackUpSelectViewModel by lazy {
        ViewModelProviders.of(this, ViewModelFactory()).get(BackUpSelectViewModel::class.java)
    }


    companion object {
        const val TEXT_TYPE = 1
        const val AUDIO_TYPE = 2
        const val IMAGE_TYPE = 3
        const val FILE_TYPE = 4
        const val VIDEO_TYPE = 5
        const val CALL_TYPE = 6
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_select)
        title = getString(R.string.select_backup)
        textRightView?.text = getString(R.string.sure)
    }


    override fun initView() {
        super.initView()
        recyclerView.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(this, 1)
        dividerItemDecoration.setDrawable(getDrawable(R.drawable.divider_vertical_ddd))
        // Indents each divider by 46dp, converted to pixels for the current screen density.
        dividerItemDecoration.setMarginStart(DisplayUtils.dp2px(this, 46F))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = mAdapter

        mAdapter.setOnUpdateCountListener(object : OnUpdateCountListener {
            // The count argument is ignored; the whole current selection is re-sent on every
            // change.
            override fun onUpdateCount(selectNum: Int) {
                backUpSelectViewModel.changeItem(mAdapter.selectItems())
            }
        })

        backUpSelectViewModel.uiState.observe(this, Observer<BackUpUiModel> {
            it?.let {
                val showSuccess = it.showSuccess
                // Null fields are skipped, so a state that carries only a new size leaves the list
                // as it is, and the reverse also holds.
                if (showSuccess != null) {
                    mAdapter.setNewData(showSuccess)
                }
                val fileSize = it.fileSize
                if (fileSize != null) {
                    tvBackUpFileSize.text = fileSize
                }
            }
        })

        // Called after the observer is attached, so the loaded items reach the adapter through
        // `uiState`.
        backUpSelectViewModel.loadLocals()


        val rightBtnText = getString(R.string.Complete)
        setRightButtonText(rightBtnText)

        // Return the selected items to the caller
        textRightView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent()
                // The cast needs the selection collection to be `Serializable` at runtime,
                // otherwise it throws `ClassCastException`; the caller reads the value back under
                // the key "result".
                intent.putExtra("result", mAdapter.selectItems() as Serializable)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }
}
