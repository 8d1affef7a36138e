/*
 * Shows the combined size of the app's external and internal cache directories and lets the user
 * empty both after confirming in a dialog.
 */
package com.rendara.bluebean

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import base.BaseToolbarActivity
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.FileUtils
import com.rendara.aillo.common.utils.Formatter
import helper.SocketHelper

/**
 * 存储空间
 */
class StorageActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage)
        title = getString(R.string.storage_space)
    }

    override fun initView() {
        val cacheDir = applicationContext.externalCacheDir
        val cacheDirOther = applicationContext.cacheDir
        // Sizes are added as raw byte counts and formatted only once for display, so the label
        // shows the sum of both directories.
        val cacheSize = FileUtils.getFileLength(cacheDir) + FileUtils.getFileLength(cacheDirOther);
        val fileCache = findViewById<TextView>(R.id.file_cache)
        fileCache.text = (Formatter.formatFileSize(cacheSize))
        findViewById<View>(R.id.storage_v_bg).setOnClickListener {
            val token = AppSharePre.getToken();
            SocketHelper.reconnect(token)
            val tip = getString(R.string.whether_to_clear_the_cache)
            // Deletion happens only inside this listener, after the dialog is dismissed.
            DialogHelper.showSimpleDialog(this, tip, DialogInterface.OnClickListener { dialog, _ ->
                dialog?.dismiss()
                FileUtils.emptyAndDeleteDirectory(cacheDir)
                FileUtils.emptyAndDeleteDirectory(cacheDirOther)
                val fileCache = findViewById<TextView>(R.id.file_cache)
                // The label is set to a fixed text instead of measuring the directories again.
                fileCache.text = ("0M")
            }).show()
        }

    }
}
