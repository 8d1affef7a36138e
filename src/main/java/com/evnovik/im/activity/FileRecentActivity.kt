/*
 * Lets the user search a list of files and returns one picked document to the Activity that opened
 * it. `start` launches this screen for a result with request code `PICK_DOCUMENT` and a crypto
 * flag, which `onCreate` reads before the search is set up. A `Uri` that comes back with
 * `PICK_DOCUMENT` goes to `onComplete`, which copies the file on a background task and checks its
 * size. An accepted file ends the screen with `RESULT_OK` and a `FileRecentInfo` under "result";
 * copies made for a rejected pick are deleted.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.evnovik.im.R
import com.evnovik.im.adapter.FilePathAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.getName
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.FileThreadUtils
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.PictureMimeType
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.core.model.FileRecentInfo
import com.evnovik.im.core.model.RecentModel
import com.evnovik.im.core.utils.MediaFileUtil
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.FileFilter
import com.evnovik.im.helper.FileHelper
import kotlinx.android.synthetic.main.activity_file_recent.*
import java.io.File

class FileRecentActivity : BaseToolbarActivity() {
    /**
     * The first access also gives the RecyclerView a linear layout and this adapter, so the view
     * must already be inflated by then.
     */
    private val filePathAdapter: FilePathAdapter by lazy {
        FilePathAdapter(this).apply {
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(this@FileRecentActivity)
            recyclerView.adapter = this
        }
    }

    /**
     * Read from the launch intent in `onCreate`, then passed to the size check and used to choose
     * the message when a file is rejected.
     */
    internal var isCrypto = false
    /**
     * Missing files are skipped, a null list does nothing, and the results of the deletes are
     * ignored.
     */
    internal fun delete(files: ArrayList<File>?) {
        files?.forEach {
            if (it.exists())
                it.delete()
        }
    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(s: String?) {
                // Each text change filters the adapter again; the closed and submit callbacks do
                // nothing.
                filePathAdapter.getFilter().filter(s)
            }

            override fun onSearchClosed() {
            }

            override fun onQueryTextSubmit(s: String?) {
            }
        })
    }

    override fun initView() {
        super.initView()
        val data = mutableListOf<Any>()
        val filters= FileHelper.getTFileList(this,FileFilter(null))
        data.addAll(filters)
        // The `Recent` entry is added after the files at index 0, so the list is that header
        // followed by the files.
        data.add(0,RecentModel.Recent("other"))
        // The same list is passed both as the suggest list and as the displayed data.
        filePathAdapter.setSuggestList(data)
        filePathAdapter.data=data
        filePathAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_DOCUMENT && resultCode == Activity.RESULT_OK) {
            onComplete(data?.data)
        }
    }

    fun onComplete(uri: Uri?) {
        showLoadingPromptView()
        uri?.let {
            FileThreadUtils.executeByCached(object : FileThreadUtils.SimpleTask<FileRecentInfo>() {
                override fun doInBackground(): FileRecentInfo? {
                    val path = FileUtils.getPathByUri4kitkat(this@FileRecentActivity, it)
                    // If no file path can be found for the `Uri`, the name is taken from the `Uri`
                    // itself.
                    val name = if (path != null) {
                        File(path).name
                    } else {
                        it.getName()
                    }
                    val files = arrayListOf<File>()
                    try {
                        val file = CompatUtil.copyFileToDocument(it)
                        if (file != null) {
                            files.add(file)
                            val p = file.absolutePath
                            // When this check returns true, only the copied files are returned,
                            // with no `uri` or name, and `onSuccess` handles them by its
                            // `realPath` value.
                            if (ChatHelper.checkFileSizeLimit(p, isCrypto)) return FileRecentInfo(files = files)
                        }
                        // A second, visible copy is made only for content URIs; it is added to
                        // `files` so a rejection also deletes it.
                        if (PictureMimeType.isContent(uri.toString())) {
                            val f = CompatUtil.copyFileToDocumentVisible(it, name)
                            if (f != null) {
                                files.add(f)
                            }
                        }
                        // If the first copy failed, `realPath` becomes "-1" and `fileSize` is
                        // null, so `onSuccess` shows the missing-file message.
                        return FileRecentInfo(uri = uri, realPath = file?.absolutePath
                                ?: "-1", fileName = name ?: "", fileSize = file?.length()?.toString(), mimeType = MediaFileUtil.getMimeType(name))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Any exception gives "-1" together with the copies made so far, so they
                        // are deleted too.
                        return FileRecentInfo(realPath = "-1", files = files)
                    }
                }

                override fun onSuccess(result: FileRecentInfo?) {
                    // Three outcomes: a null `realPath` shows a message chosen by `isCrypto`, "-1"
                    // means the file is missing, and anything else is accepted.
                    if (result?.realPath == null) {
                        if (isCrypto) {
                            toast(getString(R.string.out_size_group_chagt))
                        } else
                            toast(getString(R.string.out_size_group_chagt2))
                        delete(result?.files)
                    } else if (result.realPath == "-1") {
                        delete(result.files)
                        toast(getString(R.string.file_does_not_exist))
                    } else {
                        val intent = Intent()
                        intent.putExtra("result", result)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    // Runs after every branch, including after `finish()` in the accepted case.
                    dismissPromptView()
                }

            })
        }

    }

    companion object {
        const val PICK_DOCUMENT = 103
        const val VIDEO_LIMIT = 5 * 60 * 1000L
        private const val IS_CRYPTO_KEY = "crypto_key"

        /**
         * Uses `startActivityForResult`, so the caller receives the picked `FileRecentInfo` in its
         * own `onActivityResult` under request code 103.
         */
        fun start(context: Activity, isCrypto: Boolean = false) {
            context.startActivityForResult(Intent(context, FileRecentActivity::class.java).putExtra(IS_CRYPTO_KEY, isCrypto), PICK_DOCUMENT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_recent)
        setTitle(getString(R.string.file))
        // The flag defaults to false when the intent does not carry it.
        isCrypto = intent.getBooleanExtra(IS_CRYPTO_KEY, false)
        initSearch()
    }
}
