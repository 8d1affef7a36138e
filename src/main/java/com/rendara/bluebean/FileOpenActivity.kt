/*
 * Shows one file attachment, taken either from a chat message looked up by id or from a favorite
 * record passed in the intent. If the file exists locally, it opens it in another app; if not, it
 * downloads it. The companion start methods pick the source by putting one of two extras, and
 * initView reads whichever is present, resolves a local path, and sets the name, icon and button.
 * Downloads run through DownloadFileJob and report back over EventBus, so the activity registers
 * in onCreate and unregisters in onDestroy. Completion events whose backId matches the shown item
 * open the file and close the screen, while failure events restore the button and show a toast.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import base.BaseToolbarActivity

import com.rendara.aillo.common.ext.localFile
import com.rendara.aillo.common.utils.AttachmentManager
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.dao.DownloadSettingHelper
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.model.MessageEvent

import helper.UpDownloadHelper

import java.io.File

import jobs.DownloadFileJob

import kotlinx.android.synthetic.main.activity_open_file.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

class FileOpenActivity : BaseToolbarActivity() {

    private var mMessageId: String? = null
    /**
     * Set only on the message path of initView and stays null when opened from a favorite, which
     * lets downloadFile and the event handler tell the two sources apart.
     */
    private var mChatMessage: ChatMessage? = null
    /**
     * Set only on the favorite path, and initView may rewrite its local_path before use.
     */
    private var mRecord: FavoriteRecord? = null

    companion object {
        private const val MESSAGE_ID_KEY = "message_id"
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
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_file)
        EventBus.getDefault().register(this)
        title = getString(R.string.file)
    }

    override fun initView() {
        super.initView()
        var file: File
        var fileType = ""
        var filePath = ""
        // The message id extra is checked first, so if both extras were present the favorite would
        // be ignored.
        if (intent.hasExtra(MESSAGE_ID_KEY)) {
            mMessageId = intent.getStringExtra(MESSAGE_ID_KEY)
            // Takes the first ChatMessage row with this messageId, and no match gives null.
            mChatMessage = DataSupport.where("messageId=?", mMessageId).findFirst<ChatMessage>(ChatMessage::class.java)
            // A null message makes both checks true, so a missing row also closes the screen. A
            // message with neither a sourceId nor a local path has nothing to open or fetch.
            if (mChatMessage?.sourceId.isNullOrEmpty() && mChatMessage?.local_path.isNullOrEmpty()) {
                finish()
                return
            }
            // fileName is used both as the label and as the input for the type icon.
            fileType = mChatMessage?.fileName ?: ""
            filePath =mChatMessage?.local_path ?: ""
        } else if (intent.hasExtra(FAVORITE_RECORD)) {
            val s = intent.getSerializableExtra(FAVORITE_RECORD) as FavoriteRecord
            mRecord = s
            // Only an explicit false leads here; if localFile() yields null, the else branch runs
            // and sets local_path to null. The stored chat message path is tried as a fallback and
            // kept only if that file exists.
            if (mRecord?.localFile()?.exists() == false) {
                val message = MessageDao.getMessage(mRecord?.messageId ?: "")
                if (message != null && message.local_path != null && File(message.local_path).exists()) {
                    mRecord?.local_path = message.local_path
                }
            } else {
                mRecord?.local_path = mRecord?.localFile()?.absolutePath
            }
            fileType = mRecord?.fileName ?: ""
            filePath =mRecord?.local_path ?: ""
        }
        tvFileName.text = fileType
        ivFileType.setImageResource(AttachmentManager.getFileTypeBigResource(fileType))

        // An empty path gives a File that does not exist, so the download branch is taken.
        file = File(filePath)
        if (file.exists()) {
            btStatus.text = getString(R.string.open_in_other_app)
            AttachmentManager.openFile(this, file)
        } else {
            btStatus.text = getString(R.string.download)
            val downloadSettingRecord = DownloadSettingHelper.getDownloadSettingRecord()
            // The download starts by itself only when the saved file download setting allows it;
            // otherwise the user must press the button.
            if (UpDownloadHelper.isDownload(downloadSettingRecord.getFileDownloadState())) {
                downloadFile()
            }
        }
        // The path is checked again on each click because a download may have finished since
        // initView ran.
        btStatus.setOnClickListener {
            file = File(filePath)
            if (file.exists()) {
                AttachmentManager.openFile(this@FileOpenActivity, file)
            } else {
                downloadFile()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Hides the button, shows the progress bar, then starts a DownloadFileJob for whichever source
     * is set. The return inside let leaves downloadFile itself, so a state value of 3 starts no
     * job and the button stays hidden.
     */
    private fun downloadFile() {
        pb.visibility = View.VISIBLE
        btStatus.visibility = View.GONE
        mChatMessage?.let { chatMessage ->
            if (chatMessage.sendState == 3) {
                return
            }
            DownloadFileJob(this).downloadFileType(chatMessage)
        }
        mRecord?.let { record ->
            if (record.downloadState == 3) {
                return
            }
            DownloadFileJob(this).downloadFileType(record)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        // Only events addressed to this screen by their target string are handled, and each is
        // matched by backId against the shown item so events for other items are ignored.
        if (messageEvent.target == "FileOpenActivity") {
            when (messageEvent.behavior) {
                //下载失败
                "download_fail" -> {
                    mChatMessage?.let {
                        if (messageEvent.chatMessage.backId == it.backId) {
                            updateUi()
                        }
                    }
                    mRecord?.let {
                        if (messageEvent.favoriteRecord.backId == it.backId) {
                            updateUi()
                        }
                    }
                }
                //下载完成
                "download_complete" -> {
                    // Favorites report completion under the separate behavior handled below.
                    if (messageEvent.chatMessage.backId == mChatMessage?.backId) {
                        autoOpenFile(messageEvent.chatMessage.local_path)
                    }
                }
                "download_complete_favorite" ->
                    mRecord?.let {
                        if (messageEvent.favoriteRecord.backId == it.backId) {
                            autoOpenFile(messageEvent.favoriteRecord.local_path)
                        }
                    }
            }
        }
    }

    /**
     * Brings the button back after a failed download so the user can retry with a click.
     */
    private fun updateUi() {
        pb.visibility = View.GONE
        btStatus.visibility = View.VISIBLE
        ToastUtils.getInstance().shortToast(getString(R.string.download_failed))
    }

    /**
     * Opens the file at the path carried by the event, not the path worked out in initView, then
     * finishes the activity.
     */
    private fun autoOpenFile(path: String) {
        pb.visibility = View.GONE
        btStatus.visibility = View.VISIBLE
        btStatus.text = getString(R.string.open_in_other_app)
        val file = File(path)
        AttachmentManager.openFile(this, file)
        finish();
    }

}
