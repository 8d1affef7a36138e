/*
 * Lists files from FileHelper for the user to pick for transfer, with an extra "other" entry at
 * the top, and filters that list as search text changes. It is started for a result with
 * PICK_DOCUMENT. When a PICK_DOCUMENT result comes back OK, its Intent is passed unchanged to the
 * caller and the screen closes.
 */
package com.rendara.bluebean

import adapter.FilePathAdapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import base.BaseToolbarActivity

import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.core.model.RecentModel

import helper.FileFilter
import helper.FileHelper

import kotlinx.android.synthetic.main.activity_file_recent.*

/**
 * 选择传输文件
 */
class FileRecentActivity : BaseToolbarActivity() {
    // Created on first use, and that first access also sets up recyclerView with a linear layout
    // and attaches the adapter, so the view must already exist by then.
    private val filePathAdapter by lazy {
        val filePathAdapter = FilePathAdapter(this@FileRecentActivity)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this@FileRecentActivity)
        recyclerView.adapter = filePathAdapter

        filePathAdapter
    }

    //初始化搜索
    private fun initSearch() {
        searchIconOpen()
        getSearchToolbar()?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(newText: String?) {
                // Each text change runs the adapter's Filter, and a null text is passed through as
                // it is.
                filePathAdapter.filter.filter(newText)
            }

            override fun onQueryTextSubmit(query: String?) {

            }

            override fun onSearchClosed() {
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_recent)
        title = getString(R.string.file)
        initSearch()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or a cancelled result is ignored, so this list stays open.
        if (requestCode == PICK_DOCUMENT && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun initView() {
        super.initView()
        val fileList = FileHelper.getTFileList(this, FileFilter(null))

        val list = ArrayList<RecentModel>()
        list.addAll(fileList)
        // Inserted after the files are added so it sits at index 0, ahead of them.
        list.add(0, RecentModel.Recent("other"))
        // The same list instance is given as both suggestList and data.
        filePathAdapter.suggestList = list
        filePathAdapter.data = list
        filePathAdapter.notifyDataSetChanged()
    }

    companion object {
        const val PICK_DOCUMENT = 103
        const val VIDEO_LIMIT = 300000L
        /**
         * Needs an Activity so that the result comes back to its onActivityResult under
         * PICK_DOCUMENT.
         */
        fun start(context: Activity) {
            val intent = Intent(context, FileRecentActivity::class.java)
            context.startActivityForResult(intent, PICK_DOCUMENT)
        }

    }
}
