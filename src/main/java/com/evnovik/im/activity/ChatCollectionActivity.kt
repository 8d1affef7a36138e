/*
 * Shows a list of chat collection messages read from a JSON record file whose path, title, room
 * id, message id and source type arrive as intent extras. onCreate registers with EventBus and
 * loads the file. Each parsed entry is matched against stored collection messages, and the result
 * feeds a CollectionAdapter attached to the list view. If the JSON cannot be parsed, the file is
 * downloaded again by a job chosen by the source type, and parsing is retried on the UI thread.
 * Download-complete events arrive on a background thread and go to a main-thread Handler, which
 * swaps the updated item into the adapter.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.evnovik.im.R
import com.evnovik.im.adapter.CollectionAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.core.database.ChatCollectionMessage
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.jobs.DownloadCollectionFileJob
import com.evnovik.im.jobs.DownloadFileJob
import com.evnovik.im.views.DividerItemDecoration
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

class ChatCollectionActivity : BaseToolbarActivity() {

    /**
     * Sets up the list's layout manager and divider. The adapter is attached here only if
     * loadIntent has already built it; otherwise initChatRecodeFile attaches it once parsing
     * succeeds.
     */
    override fun initView() {
        super.initView()
        setTitle(dataTitle)
        val rvCommonList = findViewById<RecyclerView>(R.id.rvCommonList)
        val layoutManager = LinearLayoutManager(this)
        rvCommonList.layoutManager = layoutManager
        val divider = DividerItemDecoration(this, 1)
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_vertical_ddd))
        // The divider is inset 46dp from the start edge.
        divider.setMarginStart(DisplayUtils.dp(this, 46f))
        rvCommonList.addItemDecoration(divider)
        collectionAdapter?.let { rvCommonList.adapter = it }
    }

    companion object {

        private const val DATA_FILE_PATH = "data_file_path"
        private const val DATA_TITLE = "data_title"
        private const val DATA_ROOMID = "data_room_id"
        private const val DATA_MSGID = "data_msg_id"
        private const val DATA_MSG_TYPE = "data_msg_isChat"
        /**
         * These are the source type values passed as msgType. They pick which download job
         * re-fetches a record file that cannot be parsed; any other value means there is no retry.
         */
        const val MESSAGE_TYPE = 0
        const val FAVORITE_TYPE = 1
        const val COLLECTION_TYPE = 3


        /**
         * Packs the launch parameters under the private extra keys that loadIntent reads back.
         */
        fun initIntent(context: Context, filePath: String, roomId: String, MsgId: String, title: String, msgType: Int): Intent {
            return Intent(context, ChatCollectionActivity::class.java)
                .putExtra(DATA_FILE_PATH, filePath)
                .putExtra(DATA_TITLE, title)
                .putExtra(DATA_ROOMID, roomId)
                .putExtra(DATA_MSGID, MsgId)
                .putExtra(DATA_MSG_TYPE, msgType)
        }

        /**
         * Does nothing when the context is null.
         */
        fun start(activity: Context?, filePath: String, roomId: String, MsgId: String, title: String, msgType: Int) {
            activity?.apply {
                startActivity(initIntent(activity, filePath, roomId, MsgId, title, msgType))
            }
        }

    }

    private var dataFilePath: String? = null
    private var dataTitle: String? = null
    private var roomId: String? = null
    private var messageId: String? = null
    private var msgType: Int = 0
    private var collectionAdapter: CollectionAdapter? = null
    private val collectionQueryList = ArrayList<ChatCollectionMessage>()
    /**
     * Set in onDestroy so that pending re-download callbacks stop retrying.
     */
    private var isOut = false
    /**
     * Counts re-downloads after parse failures; see the limit in initChatRecodeFile.
     */
    private var downTime = 0

    private fun loadIntent() {
        val intent = intent
        dataFilePath = intent.getStringExtra(DATA_FILE_PATH)
        dataTitle = intent.getStringExtra(DATA_TITLE)
        roomId = intent.getStringExtra(DATA_ROOMID)
        messageId = intent.getStringExtra(DATA_MSGID)
        // A missing type extra defaults to 0, so it is treated as MESSAGE_TYPE.
        msgType = intent.getIntExtra(DATA_MSG_TYPE, 0)
        dataFilePath?.let {
            val profileFile = File(it)
            // A path that does not exist leaves the list empty and triggers no download.
            if (!profileFile.exists()) return
            initChatRecodeFile(profileFile.absolutePath)
        }
    }

    /**
     * Parses the file as a JSON array. For each entry, a stored collection message with the same
     * messageId is used as it is; otherwise a new record is filled from the entry and saved.
     * Stored data therefore wins over the file's copy.
     */
    private fun initChatRecodeFile(filePath: String) {
        val data = FileUtils.readTextFile(filePath)
        try {
            val list = Gson().fromJson<List<ChatCollectionMessage>>(data, object : TypeToken<List<ChatCollectionMessage>>() {}.type)
            list?.forEach {
                var collectionMessage = MessageDao.getMessageCollection(it.messageId)
                if (collectionMessage == null) {
                    collectionMessage = ChatCollectionMessage()
                    collectionMessage.setData(it)
                    collectionMessage.replaceSave()
                }
                collectionQueryList.add(collectionMessage)
            }
            collectionAdapter = CollectionAdapter(collectionQueryList)
            // Looked up as nullable because this can run from onCreate before the layout is set;
            // in that case initView attaches the adapter instead.
            val rvCommonList: RecyclerView? = findViewById(R.id.rvCommonList)
            rvCommonList?.adapter = collectionAdapter
        } catch (e: JsonSyntaxException) {
            // The record file could not be parsed: download it again and retry, a limited number of times
            if (isOut) {
                return
            }
            // downTime starts at 0 and is incremented before each download. So at most four
            // re-downloads happen (downTime 0 through 3), and a further parse failure gives up.
            if (downTime > 3) {
                return
            }
            downTime++
            if (msgType == MESSAGE_TYPE) {
                val downloadFileJob = DownloadFileJob(this)
                downloadFileJob.downloadFile(MessageDao.getMessageRoom(messageId
                    ?: "", roomId ?: ""), object : DownloadFileJob.Callback {
                    override fun onSuccess(chatMessage: ChatMessage) {
                        // The download callback may run off the main thread, so parsing and
                        // adapter setup are moved to the UI thread.
                        runOnUiThread {
                            initChatRecodeFile(chatMessage.local_path)
                        }
                    }

                })
            } else if (msgType == FAVORITE_TYPE) {
                val downloadFileJob = DownloadFileJob(this)
                downloadFileJob.downloadCollectionType(DataSupport.where("messageId=?", messageId
                    ?: "").findFirst(FavoriteRecord::class.java), object : DownloadFileJob.FavoriteCallBack {
                    override fun onSuccess(chatMessage: FavoriteRecord) {
                        runOnUiThread {
                            initChatRecodeFile(chatMessage.local_path)
                        }
                    }

                })
            } else if (msgType == COLLECTION_TYPE) {
                // Collection-type records are re-fetched from the stored collection message, not
                // from a chat message or a favorite record.
                val messageCollection = MessageDao.getMessageCollection(messageId ?: "")
                val collectionJob = DownloadCollectionFileJob(this)
                collectionJob.downloadFile(messageCollection, object : DownloadCollectionFileJob.Callback {
                    override fun onSuccess(message: ChatCollectionMessage) {
                        runOnUiThread {
                            initChatRecodeFile(message.local_path)
                        }
                    }

                })
            }
        }
    }

    /**
     * Created on the main thread, so it handles messages on the main looper. This is how the
     * background EventBus handler reaches the adapter.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    val message = msg.obj as ChatCollectionMessage
                    val arg1 = msg.arg1
                    Log.e("chatCollectionActivity", "updateMessage mHandler:$arg1")
                    Log.e("chatCollectionActivity", "updateMessage mHandler:${message.image_path}")
                    // arg1 is the item's position from indexOf, and -1 means the item is not in
                    // the list, so nothing is updated. Otherwise, for position 2, the old item is
                    // removed and the new object is inserted at 2, and then only that row is
                    // redrawn.
                    if (arg1 != -1) {
                        collectionAdapter?.data?.removeAt(arg1)
                        collectionAdapter?.data?.add(arg1, message)
                        collectionAdapter?.notifyItemChanged(arg1)
                    }
                }
            }
        }
    }

    /**
     * ThreadMode.ASYNC delivers on a background thread, so no views are touched here. Only events
     * whose target is "CollectionActivity" are handled.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "CollectionActivity" && behavior != null) {
            when (behavior) {
                "download_progress" -> {
                    Log.e("chatCollectionActivity", "downProgress:${messageEvent.progress}")
                }
                "download_complete" -> {
                    val messageCollection = messageEvent.chatCollectionMessage
                    // The position is found by equality against the loaded list, before the record
                    // is saved.
                    val indexOf = collectionQueryList.indexOf(messageCollection)
                    messageCollection.replaceSave()
                    Log.e("chatCollectionActivity", "updateMessage:$indexOf")
                    val message = Message()
                    message.what = 0
                    message.obj = messageCollection
                    message.arg1 = indexOf
                    mHandler.sendMessage(message)
                    Log.e("chatCollectionActivity", "downSuccess")
                }
                "download_fail" -> {
                    Log.e("chatCollectionActivity", "downFail")
                }
            }
        }
    }

    private var videoBack = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before loading and unregistered in onDestroy, alongside setting isOut.
        EventBus.getDefault().register(this)
        loadIntent()
        setContentView(R.layout.view_common_recyclerview)

    }

    override fun onDestroy() {
        super.onDestroy()
        isOut = true
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        super.onPause()
        // Forwards the pause to the adapter through onPausePlay.
        collectionAdapter?.onPausePlay()
    }

    override fun onRestart() {
        super.onRestart()
        Log.e("chatCollectionActivity", "onRestart")
    }

    override fun onResume() {
        super.onResume()
        if (videoBack) {
            Log.e("chatCollectionActivity", "onResume")
            videoBack = false
        }
    }

    /**
     * Returns false between a call to refreshImageItem and the next onResume, which clears
     * videoBack.
     */
    fun isNeedDown(): Boolean {
        return !videoBack
    }

    fun refreshImageItem() {
        videoBack = true
    }


}
