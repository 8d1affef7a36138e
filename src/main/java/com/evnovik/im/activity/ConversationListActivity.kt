/*
 * Shows the list of encrypted conversations in a RecyclerView through MessageAdapter, loading them
 * from the local database off the UI thread, then filtering and sorting them before binding.
 * Tapping a row opens the single or group chat screen with any saved draft and clears that row's
 * unread counters. Long-pressing a row offers pin, mute, clear and delete actions. EventBus
 * events, received on a background thread between onCreate and onDestroy, either reload the whole
 * list or move one conversation to its sorted place. A result returned from the chat screen
 * replaces the matching row in place.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.evnovik.im.R
import com.evnovik.im.adapter.MessageAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.listener.OnItemClickListener
import com.evnovik.im.common.listener.OnItemLongClickListener
import com.evnovik.im.common.utils.ConversationCompare
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.database.User
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.MessageHelper
import java.io.Serializable
import java.util.Collections
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

/**
 * 会话页面
 */

class ConversationListActivity : BaseToolbarActivity() {


    /**
     * The adapter's mData list is the one list of rows: click handlers read it by position, and
     * the event handlers and activity results change it.
     */
    private val messageAdapter by lazy { MessageAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview_common)
        title = getString(R.string.encryption_room)
        // Registration lets onMessageEvent receive events; it must stay paired with the unregister
        // in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_encrypto, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_search -> {
                SearchActivity.start(this, true)
            }
            R.id.menu_item_crypto -> {
                startActivity(this, CryptoSettingActivity::class.java)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * doAsync runs the database read off the UI thread, and updateConversation posts the adapter
     * change back to the UI thread.
     */
    private fun initData() {
        doAsync {
            updateConversation()
        }
    }

    // Clears the unread counters and the @-me flag of the conversation.
    private fun setConversation(conversation: Conversation) {
        // In LitePal, saves skip fields that hold their default value, so setting zero alone would
        // not be written; setToDefault forces both counter columns to be stored as zero.
        conversation.msgNum = 0
        conversation.onlineMessage = 0
        conversation.setToDefault("onlineMessage")
        conversation.setToDefault("msgNum")
        conversation.isAtMe = "false"
        conversation.replaceSave()
    }

    /**
     * flag is passed unchanged to ChatInterface.setTopOrMute; the long-press dialog sends true for
     * its first item and false for its second.
     */
    fun setTopOrMute(conversation: Conversation, flag: Boolean) {
        ChatInterface.setTopOrMute(conversation.roomId, flag, object : BaseRequestCallback<RoomSettingRecords>() {
            override fun onSuccess(roomSetting: RoomSettingRecords) {
                // The returned setting is keyed by this conversation's roomId before saving, so
                // RoomSettingHelper.getRoomSetting can find it for the next dialog.
                roomSetting.roomId = conversation.roomId
                roomSetting.replaceSave()
                // The setting is stored and applied to the conversation before
                // EventBusUtils.updateConversation is called, so anything reloading after that
                // call sees the new state.
                ConversationDao.updateConversation(conversation, roomSetting)
                EventBusUtils.updateConversation()
            }
        })
    }

    private fun showClearDialog(position: Int) {
        val conversation = messageAdapter.mData[position]
        val roomId = conversation.roomId
        val roomSetting = RoomSettingHelper.getRoomSetting(roomId)
        // A room with no stored setting counts as neither pinned nor muted. For example, a null
        // setting shows the "stick on top" and "mute" labels.
        val topFlag = roomSetting?.isTop ?: false
        val shieldFlag = roomSetting?.isShield ?: false
        val ss = arrayOf(getString(R.string.clear_conversation), getString(R.string.delete_conversation))
        val ss1 = arrayOf(getString(if (topFlag) R.string.remove_from_top else R.string.stickey_on_top)
                , getString(if (shieldFlag) R.string.remove_mute_notifications else R.string.mute_notifications)
                , getString(R.string.delete))
        // Item 0 toggles pinning, item 1 toggles muting, and item 2 opens a second menu built from
        // ss.
        DialogHelper.showItemsChooseDialog(this, ss1, DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            when (which) {
                0 -> {
                    setTopOrMute(conversation, true)

                }
                1 -> {
                    setTopOrMute(conversation, false)
                }
                2 -> {
                    // In the second menu, item 0 clears the messages but keeps the row, and item 1
                    // removes the conversation; each asks for confirmation first.
                    DialogHelper.showItemsChooseDialog(this, ss, DialogInterface.OnClickListener { subDialog, subWhich ->
                        subDialog.dismiss()
                        when (subWhich) {
                            0 -> {
                                val string = getString(R.string.you_sure_delete_messges)
                                DialogHelper.showSimpleDialog(this, string, DialogInterface.OnClickListener { dialog1, _ ->
                                    clearChatRecorder(position)
                                    dialog1.dismiss()
                                }).show()
                            }
                            1 -> {
                                getString(R.string.sure_you_want_to_delete_conversation_with)
                                DialogHelper.showSimpleDialog(this, "${getString(R.string.sure_you_want_to_delete_conversation_with)}\"${conversation.name}\"${getString(R.string.with_conversation_tip)}?"
                                        , DialogInterface.OnClickListener { dialog1, _ ->
                                    clearChatRecorder(position, true)
                                    dialog1.dismiss()
                                }).show()
                            }
                        }

                    }).show()
                }
            }
        }).show()
    }

    /**
     * The room's messages are deleted either way. delete then chooses between removing the
     * conversation from the database and the adapter, or keeping it with an empty preview and
     * repainting only that row.
     */
    fun clearChatRecorder(position: Int, delete: Boolean = false) {
        val conversation = messageAdapter.mData[position]

        val roomId = conversation.roomId

        ChatHelper.deleteChatMessage(roomId)
        if (delete) {
            // Every Conversation row whose roomid column matches is deleted, not just the
            // displayed one.
            DataSupport.deleteAll(Conversation::class.java, "roomid=?", roomId)
            messageAdapter.removeItem(position)
        } else {
            conversation.content = ""
            conversation.replaceSave()
            messageAdapter.notifyItemChanged(position)
        }
    }


    @SingleClick
    private fun startChatActivity(position: Int) {
        val conversation = messageAdapter.mData[position]
        val intent: Intent
        // A "single" chat opens ChatActivity with the friend info, which carries the
        // conversation's encryption flag. Any other chatType opens GroupChatActivity with the
        // group info.
        if (conversation.chatType == "single") {
            val friendInfo = conversation.friendInfo
            friendInfo.isEncrypted = conversation.isEncrypted
            intent = ChatActivity.initIntent(this, friendInfo)
        } else {
            intent = Intent(this, GroupChatActivity::class.java)
            intent.putExtra("groupInfoList", conversation.groupInfo)
        }
        // The draft text and the draft mention list are forwarded so the chat screen can restore
        // them. The list is parsed from JSON into User objects and cast to Serializable for the
        // intent.
        if (!TextUtils.isEmpty(conversation.draft))
            intent.putExtra("chatDraft", conversation.draft)
        if (!TextUtils.isEmpty(conversation.draftJSON)) {
            val users = JSON.parseArray(conversation.draftJSON, User::class.java)
            intent.putExtra("chatDraftList", users as Serializable)
        }
        // MESSAGE_REQUEST_CODE is checked in onActivityResult to accept the updated conversation.
        startActivityForResult(intent, MESSAGE_REQUEST_CODE)

        // The counters are cleared after the chat screen is launched. The row is repainted with
        // the conversation as payload.
        setConversation(conversation)
        messageAdapter.mData[position] = conversation
        messageAdapter.notifyItemChanged(position, conversation)
    }

    /**
     * The listeners are set before the adapter is attached, and the first load starts only once
     * the RecyclerView is ready.
     */
    override fun initView() {
        super.initView()
        messageAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                startChatActivity(position)
            }

        })
        messageAdapter.setOnItemLongClickListener(object : OnItemLongClickListener {
            override fun onItemLongClick(view: View, position: Int) {
                showClearDialog(position)
            }
        })
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = messageAdapter

        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only a RESULT_OK reply to this request that carries a "result" extra is used.
            if (requestCode == MESSAGE_REQUEST_CODE && data != null && data.hasExtra("result")) {
                val conversation = data.getSerializableExtra("result") as Conversation
                // The row is found with indexOf, which uses Conversation's equals. If no row
                // matches, the result is ignored and no row is added.
                val indexOf = messageAdapter.mData.indexOf(conversation)
                if (indexOf != -1) {
                    messageAdapter.mData[indexOf] = conversation
                    messageAdapter.notifyItemChanged(indexOf, conversation)
                }
            }
        }

    }

    /**
     * The conversation is inserted at the head, and then ConversationCompare decides its final
     * place. The notify is posted to the UI thread because callers may run on a background thread.
     */
    private fun update(adapter: MessageAdapter, conversation: Conversation) {
        adapter.mData.add(0, conversation)
        Collections.sort(adapter.mData, ConversationCompare())
        runOnUiThread { adapter.notifyDataSetChanged() }
    }

    /**
     * Any existing equal entry is removed first so the list keeps one copy, and its isSelect flag
     * is carried over. For example, with rows [A, B, C], an updated B' is removed from index 1,
     * added to give [B', A, C], and then sorted.
     */
    private fun updateConversation(conversation1: Conversation) {
        val indexOf = messageAdapter.mData.indexOf(conversation1)
        if (indexOf != -1) {
            conversation1.isSelect = messageAdapter.mData[indexOf].isSelect
            messageAdapter.mData.removeAt(indexOf)
            update(messageAdapter, conversation1)
        } else {
            update(messageAdapter, conversation1)
        }
    }

    /**
     * ASYNC mode delivers each event on a background thread, so database work here stays off the
     * UI thread and list changes are posted with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior

        // Only events targeted at "chatFragment" with a non-null behavior are handled; any other
        // behavior string is ignored.
        if ("chatFragment" == target && null != behavior) {
            when (behavior) {
                "updateConversation" -> updateConversation()
                "deleteConversation" -> {
                    val conversation = messageEvent.conversation
                    if (conversation != null) {
                        runOnUiThread { updateConversation(conversation) }
                    }
                }
                "updateMessage" -> {
                    val message = messageEvent.chatMessage
                    val isShowCount = messageEvent.isShowCount
                    // New messages go to MessageHelper together with the event's isShowCount flag.
                    MessageHelper.receiveNewsMessage(message, isShowCount)
                }
                "otherAlertGroupName" -> updateConversation()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The session list is requested again each time the activity becomes visible, not only on
        // first creation.
        MessageHelper.getSessionList()
    }


    // Update session.
    private fun updateConversation() {
        // A full reload reads the encrypted conversations, drops those with blank names, sorts
        // them, and replaces the adapter data. It must be called off the UI thread, as doAsync and
        // the ASYNC event handler do.
        var data = ConversationDao.getConversationsToEncrypted()

        //过滤掉名字为空的会话
        data = ChatHelper.filterBlankList(data)

        Collections.sort(data, ConversationCompare())
        runOnUiThread { messageAdapter.setData(data) }
    }

    companion object {
        /**
         * The request code ties startActivityForResult in startChatActivity to the check in
         * onActivityResult.
         */
        private const val MESSAGE_REQUEST_CODE = 110
    }

}
