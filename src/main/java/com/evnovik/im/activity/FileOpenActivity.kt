/*
 * Shows one file attachment and opens it with another app, downloading it first when no local copy
 * exists. The file comes from one of three sources, picked by which intent extra is present: a
 * chat message looked up by id, a serialized favorite record, or a collection message looked up by
 * id. initView sets up the screen and may start a download. downloadFile hands the work to the job
 * that matches the source. EventBus events drive the progress view and then either open the file
 * and finish, or show a failure toast.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.localFile
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.ChatCollectionMessage
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.DownloadSettingHelper
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.helper.UpDownloadHelper
import com.evnovik.im.jobs.DownloadCollectionFileJob
import com.evnovik.im.jobs.DownloadFileJob
import kotlinx.android.synthetic.main.activity_open_file.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import java.io.File

class FileOpenActivity : BaseToolbarActivity() {
    companion object {
        private const val MESSAGE_ID_KEY = "message_id"
        const val COLLECTION_RECORD = "collection_record"
        private const val FAVORITE_RECORD = "favorite_record"
        fun start(context: Context, messageId: String) {
            val intent = Intent(context, FileOpenActivity::class.java)
            intent.putExtra(MESSAGE_ID_KEY, messageId)
            context.startActivity(intent)
        }

        fun start(context: Context, favoriteRecord: FavoriteRecord) {
            val intent = Intent(context, FileOpenActivity::class.java)
            intent.putExtra(FAVORITE_RECORD, favoriteRecord)
            context.startActivity(intent)
        }

        /**
         * The Boolean parameter is never read; it only gives this overload a different signature.
         * A two-argument call such as start(ctx, "id") resolves to the first overload, because
         * Kotlin prefers the candidate that needs no default, so only an explicit third argument
         * lands here.
         */
        fun start(context: Context, messageId: String, b: Boolean? = false) {
            val intent = Intent(context, FileOpenActivity::class.java)
            intent.putExtra(COLLECTION_RECORD, messageId)
            context.startActivity(intent)
        }
    }

    /**
     * Only one of chatMessage, record and collectionRecord is set per launch, because initView
     * takes exactly one branch. The download and event code relies on that to act on a single
     * source.
     */
    private var messageId: String? = null
    private var chatMessage: ChatMessage? = null
    private var record: FavoriteRecord? = null
    private var collectionRecord: ChatCollectionMessage? = null

    override fun initView() {
        super.initView()
        var fileName = ""
        var filePath = ""

        progressView.setBarColor(Theme.getThemeColor())
        progressView.setTextColor(Theme.getThemeColor())
        progressView.setSpinBarColor(Theme.getThemeColor())
        progressView.setUnitColor(Theme.getThemeColor())

        if (intent.hasExtra(MESSAGE_ID_KEY)) {
            messageId = intent.getStringExtra(MESSAGE_ID_KEY)
            chatMessage = DataSupport.where("messageId=?", messageId).findFirst(ChatMessage::class.java)

            // If no message is found, both operands become "", so an unknown id also closes the
            // screen at once.
            if ((chatMessage?.sourceId ?: "").isEmpty() && (chatMessage?.local_path
                        ?: "").isEmpty()
            ) {
                finish()
                return
            }
            fileName = chatMessage?.fileName ?: ""
            filePath = chatMessage?.local_path ?: ""
        } else if (intent.hasExtra(FAVORITE_RECORD)) {
            record = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord

            // A null from localFile() makes this comparison false, so a missing record file path
            // takes the else branch just as an existing file does. Only a file that is known not
            // to exist triggers the lookup of the original message.
            if (this.record?.localFile()?.exists() == false) {
                val message = MessageDao.getMessage(record?.messageId ?: "")
                // The record's local path is replaced only when the linked message points to a
                // file that really exists. Otherwise it stays as it was and leads to the download
                // branch.
                if (message != null && message.local_path != null && File(message.local_path!!).exists()) {
                    record?.local_path = message.local_path
                }
            } else {
                record?.local_path = this.record?.localFile()?.absolutePath
            }

            fileName = this.record?.fileName ?: ""
            filePath = this.record?.local_path ?: ""
        } else if (intent.hasExtra(COLLECTION_RECORD)) {
            messageId = intent.getStringExtra(COLLECTION_RECORD)
            collectionRecord =
                DataSupport.where("messageId=?", messageId).findFirst(ChatCollectionMessage::class.java)
            Log.e("fileOpen", "collectionRecord:$collectionRecord")

            fileName = this.collectionRecord?.fileName ?: ""
            filePath = this.collectionRecord?.local_path ?: ""
        }
        tvFileName.text = fileName
        ivFileType.setImageResource(AttachmentManager.getFileTypeBigResource(fileName))

        // With no source or no stored path, filePath is "", which names no existing file, so the
        // download branch is taken.
        val file = File(filePath)
        if (file.exists()) {
            btStatus.text = getString(R.string.open_in_other_app)
            AttachmentManager.openFile(this, file)
        } else {
            btStatus.text = getString(R.string.download)
            val settingRecord = DownloadSettingHelper.getDownloadSettingRecord()
            // An automatic download starts only when the saved download setting allows it.
            // Otherwise the user must press the button.
            if (UpDownloadHelper.isDownload(settingRecord.fileDownloadState)) {
                downloadFile()
            }
        }

        btStatus.setOnClickListener {
            // filePath is the value captured during setup and is not updated by a download. After
            // a failed download the file is still missing, so pressing the button retries the
            // download.
            val file = File(filePath)
            if (file.exists()) {
                AttachmentManager.openFile(this, file)
            } else {
                downloadFile()
            }
        }
    }

    /**
     * The views switch to progress mode before the state check. When the matching source has
     * downloadState 3, the button stays hidden and no job starts.
     */
    private fun downloadFile() {
        progressView.visibility = View.VISIBLE
        btStatus.visibility = View.INVISIBLE
        chatMessage?.let {
            if (it.downloadState == 3) {
                // This return leaves downloadFile itself, not just the let block, because let is
                // inline.
                return
            }
            DownloadFileJob(this).downloadFileType(it)
        }
        record?.let {
            if (it.downloadState == 3) {
                return
            }
            DownloadFileJob(this).downloadFileType(it)
        }

        collectionRecord?.let {
            if (it.downloadState == 3) {
                return
            }
            DownloadCollectionFileJob(this).downloadFile(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set and the subscriber registered before super.onCreate runs.
        setContentView(R.layout.activity_open_file)
        EventBus.getDefault().register(this)
        title = getString(R.string.file)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        // Events addressed to other screens are ignored. Every branch below also compares backId,
        // so events for other files do nothing here.
        if (messageEvent.target != "FileOpenActivity") {
            return
        }
        when (messageEvent.behavior) {
            "download_progress" -> {
                chatMessage?.let {
                    if (messageEvent.chatMessage?.backId == it.backId) {
                        progressView.setValue(messageEvent.progress.toFloat())
                    }
                }
                record?.let {
                    if (messageEvent.favoriteRecord.backId == it.backId) {
                        progressView.setValue(messageEvent.progress.toFloat())
                    }
                }
                collectionRecord?.let {
                    if (messageEvent.chatCollectionMessage.backId == it.backId) {
                        progressView.setValue(messageEvent.progress.toFloat())
                    }
                }
            }
            "download_complete" -> {
                chatMessage?.let {
                    if (messageEvent.chatMessage.backId == it.backId) {
                        // The path comes from the event's message, not from the stored one,
                        // because the stored object was loaded before the download finished.
                        autoOpenFile(messageEvent.chatMessage.local_path)
                    }
                }

                collectionRecord?.let {
                    if (messageEvent.chatCollectionMessage.backId == it.backId) {
                        autoOpenFile(messageEvent.chatCollectionMessage.local_path)
                    }
                }
            }
            "download_complete_favorite" -> {
                record?.let {
                    if (messageEvent.favoriteRecord.backId == it.backId) {
                        autoOpenFile(messageEvent.favoriteRecord.local_path)
                    }
                }
            }
            "download_fail" -> {
                chatMessage?.let {
                    if (messageEvent.chatMessage.backId == it.backId) {
                        updateUi()
                    }
                }
                record?.let {
                    if (messageEvent.favoriteRecord.backId == it.backId) {
                        updateUi()
                    }
                }

                collectionRecord?.let {
                    if (messageEvent.chatCollectionMessage.backId == it.backId) {
                        updateUi()
                    }
                }
            }
        }
    }

    /**
     * Opening the file also finishes this activity, so nothing after a completed download relies
     * on the stale filePath.
     */
    private fun autoOpenFile(filePath: String) {
        progressView.visibility = View.GONE
        btStatus.visibility = View.VISIBLE
        btStatus.text = getString(R.string.open_in_other_app)
        val file = File(filePath)
        AttachmentManager.openFile(this@FileOpenActivity, file)
        finish()
    }

    /**
     * The button text is left unchanged, so it still shows the download label and a press starts
     * the download again.
     */
    private fun updateUi() {
        progressView.visibility = View.GONE
        btStatus.visibility = View.VISIBLE
        ToastUtils.getInstance().shortToast(getString(R.string.download_failed))
    }
}
