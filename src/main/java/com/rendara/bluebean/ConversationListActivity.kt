/*
 * Shows a list of conversations in a RecyclerView and keeps it in step with EventBus events. The
 * activity registers for events in onCreate. initView attaches the adapter and its click handlers,
 * then loads data on a background task that filters and sorts the rows with ConversationCompare
 * and hands them to the adapter on the UI thread. A tap opens a single or group chat, passes along
 * any saved draft, resets the unread counters and waits for an edited conversation in
 * onActivityResult. A long press opens nested dialogs to pin, mute, clear or delete the
 * conversation. onDestroy unregisters from the bus.
 */
package com.rendara.bluebean

import adapter.MessageAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.alibaba.fastjson.JSONArray
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.listener.OnItemClickListener
import com.rendara.aillo.common.listener.OnItemLongClickListener
import com.rendara.aillo.common.utils.ConversationCompare
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.EventBusUtils
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.RoomSettingRecords
import com.rendara.aillo.core.database.User
import com.rendara.aillo.core.database.dao.ConversationDao
import com.rendara.aillo.core.database.dao.RoomSettingHelper
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import helper.ChatHelper
import helper.ChatInterface
import helper.MessageHelper
import java.io.Serializable
import java.util.Collections
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

class ConversationListActivity : BaseToolbarActivity() {

    companion object {
        /**
         * Passed to startActivityForResult so onActivityResult only acts on results from chat
         * screens launched by this list.
         */
        private const val MESSAGE_REQUEST_CODE = 110
    }
    /**
     * Created on first use; this activity reads and rewrites its mData list directly, so row
     * indices here are positions in that list.
     */
    private val messageAdapter: MessageAdapter by lazy {
        MessageAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview_common)
        setTitle(getString(R.string.encryption_room))
        // Must stay paired with the unregister in onDestroy, or the bus keeps delivering to a
        // destroyed activity.
        EventBus.getDefault().register(this)
    }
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
        // Runs after the adapter is attached, so the rows set later by setData have a view to show
        // in.
        initData()
    }

    /**
     * Pin and mute labels come from the stored room setting; when there is no record, both flags
     * stay false and the menu offers to pin and to mute.
     */
    private fun showClearDialog(itemPosition: Int) {
        val conversation = messageAdapter.mData[itemPosition]
        val roomId = conversation.roomId
        val roomSettingRecords = RoomSettingHelper.getRoomSetting(roomId)
        var topFlag = false
        var shieldFlag = false
        if (roomSettingRecords != null) {
            topFlag = java.lang.Boolean.valueOf(roomSettingRecords.topFlag)
            shieldFlag = java.lang.Boolean.valueOf(roomSettingRecords.shieldFlag)
        }
        // items feeds only the second-level dialog, while items1 is the first menu; the order of
        // each array must match the when indices below.
        val items = arrayOf(getString(R.string.clear_conversation), getString(R.string.delete_conversation))
        val items1 = arrayOf(
            getString(
                if (topFlag)
                    R.string.remove_from_top
                else
                    R.string.stickey_on_top
            ),
            getString(
                if (shieldFlag)
                    R.string.remove_mute_notifications
                else
                    R.string.mute_notifications
            ) ,getString(R.string.delete)
        )
        DialogHelper.showItemsChooseDialog(
            this,
            items1,
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                when (which) {
                    // The boolean picks pin (true) or mute (false); the current state shown in the
                    // label is not passed to setTopOrMute.
                    0 -> setTopOrMute(conversation, true)
                    1 -> setTopOrMute(conversation, false)
                    2 -> DialogHelper.showItemsChooseDialog(
                        this@ConversationListActivity,
                        items,
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            val warningText = getString(R.string.sure_you_want_to_delete_conversation_with)
                            val context: Context = this@ConversationListActivity
                            when (which) {
                                0 -> {
                                    val string = getString(R.string.you_sure_delete_messges)
                                    // Clearing needs a second confirmation; clearChatRecorder runs
                                    // only from the positive button of this dialog.
                                    DialogHelper.showSimpleDialog(
                                        context,
                                        string,
                                        DialogInterface.OnClickListener { dialog, which ->
                                            clearChatRecorder(itemPosition)
                                            dialog.dismiss()
                                        }).show()
                                }
                                1 -> DialogHelper.showSimpleDialog(
                                    context,
                                    (warningText
                                            + "\"" + conversation.name+ "\"" + getString(R.string.with_conversation_tip) + "?"),
                                    DialogInterface.OnClickListener { dialog, which ->
                                        clearChatRecorder(
                                            itemPosition,
                                            true
                                        )
                                        dialog.dismiss()
                                    }).show()

                            }
                        }).show()
                }
            }).show()
    }


    /**
     * The room's chat messages are always deleted. With isDeleteConversation the Conversation rows
     * are removed too, along with the list row; otherwise only the preview content is blanked,
     * saved and redrawn. The default of false is the "clear" option.
     */
    fun clearChatRecorder(itemPosition: Int, isDeleteConversation: Boolean = false) {
        val conversation = messageAdapter.mData[itemPosition]
        val roomId = conversation.roomId
        ChatHelper.deleteChatMessage(roomId)
        if (isDeleteConversation) {
            // LitePal binds roomId to the placeholder, so every stored row for that room is
            // deleted.
            DataSupport.deleteAll(Conversation::class.java, "roomid=?", roomId)
            messageAdapter.removeItem(itemPosition)
        } else {
            conversation.content=""
            conversation.replaceSave()
            messageAdapter.notifyItemChanged(itemPosition)
        }
    }

    /**
     * The request goes through ChatInterface and only success is handled here. The returned record
     * gets the room id, is saved locally, and then EventBusUtils.updateConversation is called.
     */
    fun setTopOrMute(conversation: Conversation, isTop: Boolean) {
        ChatInterface.setTopOrMute(
            conversation.roomId,
            isTop,
            object : BaseRequestCallback<RoomSettingRecords>() {
                public override fun onSuccess(t: RoomSettingRecords) {
                    t.roomId=conversation.roomId
                    t.replaceSave()
                    EventBusUtils.updateConversation()
                }
            })

    }
    @SingleClick
    private fun startChatActivity(position: Int) {
        // A chatType of "single" opens ChatActivity with the friend info, carrying the
        // conversation's encrypted flag. Any other type opens GroupChatActivity with groupInfo
        // under "groupInfoList". The text draft and the JSON draft, parsed with fastjson into a
        // User list, are added only when they are not empty.
        val conversation = messageAdapter.mData[position]
        var intent: Intent? = null
        if (conversation.chatType == "single") {
            val friendInfo = conversation.friendInfo
            friendInfo.isEncrypted=conversation.isEncrypted
            intent = ChatActivity.initIntent(this, friendInfo)
        } else {
            intent = Intent(this, GroupChatActivity::class.java)
            intent!!.putExtra("groupInfoList", conversation.groupInfo as Serializable?)
        }
        if (!TextUtils.isEmpty(conversation.draft)) {
            intent!!.putExtra("chatDraft", conversation.draft)
        }
        if (!TextUtils.isEmpty(conversation.draftJSON)) {
            val listUser =
                JSONArray.parseArray(conversation.draftJSON, User::class.java)
            intent!!.putExtra(
                "chatDraftList",
                listUser as java.io.Serializable
            )
        }
        startActivityForResult(intent, MESSAGE_REQUEST_CODE)
        // Unread counters are reset after the launch and the same object is written back, so the
        // row redraws without the badge; the payload lets the adapter do a partial bind.
        setConversation(conversation)
        messageAdapter.mData[position] = conversation
        messageAdapter.notifyItemChanged(position, conversation)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result must be RESULT_OK, carry request code 110 and include a "result" extra. The
        // returned conversation replaces the row matched by indexOf, which depends on
        // Conversation.equals; with no match, the list is left unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MESSAGE_REQUEST_CODE && data!=null) {
                if(data.hasExtra("result")){
                    val conversation = data.getSerializableExtra("result") as Conversation
                    val indexOf = messageAdapter.mData.indexOf(conversation)
                    if (indexOf != -1) {
                        messageAdapter.mData[indexOf] = conversation
                        messageAdapter.notifyItemChanged(indexOf, conversation)
                    }
                }
            }
        }
    }

    private fun setConversation(conversation: Conversation) {
        conversation.msgNum=0
        conversation.onlineMessage = 0
        // Zero is the field default, and LitePal skips default values on update unless
        // setToDefault marks those columns, so these calls make the zeros reach the database.
        conversation.setToDefault("onlineMessage");
        conversation.setToDefault("msgNum");
        conversation.setIsAtMe("false");
        conversation.replaceSave();
    }
    /**
     * ASYNC delivery runs this handler on a background thread, so every adapter change below goes
     * through runOnUiThread, either here or inside updateConversation().
     */
    @Subscribe(
        threadMode = ThreadMode.ASYNC
    )
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        // Only events targeted at "chatFragment" are handled, and any other behavior is ignored. A
        // new message is passed to MessageHelper with the event's isShowCount flag.
        if ("chatFragment" == target) {
            if ("updateMessage" == behavior) {
                val chatMessage = messageEvent.chatMessage
                MessageHelper.receiveNewsMessage(chatMessage, messageEvent.isShowCount)
            }else if("deleteConversation"==behavior){
                val conversation = messageEvent.conversation
                conversation?.let {
                    runOnUiThread { updateConversation(it) }
                }
            }else if("updateConversation"==behavior){
                updateConversation()
            }else if ("otherAlertGroupName" == behavior) {
                updateConversation()
            }
        }
    }
    override fun onStart() {
        super.onStart()
        // Runs each time the screen becomes visible, not only on the first creation.
        MessageHelper.getSessionList()
    }
    /**
     * Upserts a single row. An equal entry is removed first and its isSelect is carried over, then
     * the row is reinserted and sorted. Example: [A, B, C] with an event for B gives [A, C], then
     * [B, A, C], and then the comparator order.
     */
    private fun updateConversation(conversation: Conversation) {
        val messageAdapter: MessageAdapter = messageAdapter
        val indexOf = messageAdapter.mData.indexOf(conversation)
        if (indexOf != -1) {
            val conversationOld = messageAdapter.mData[indexOf]
            conversation.isSelect = conversationOld.isSelect
            messageAdapter.mData.removeAt(indexOf)
            update(messageAdapter, conversation)
        } else {
            update(messageAdapter, conversation)
        }
    }

    private fun update(messageAdapter: MessageAdapter, conversation: Conversation) {
        messageAdapter.mData.add(0, conversation)
        // Collections.sort is stable, so the row just inserted at index 0 stays ahead of any
        // entries the comparator ties with it.
        Collections.sort(messageAdapter.mData, ConversationCompare())
        runOnUiThread(Runnable { messageAdapter.notifyDataSetChanged() })
    }

    private fun initData() {
        doAsync {
                updateConversation()
        }
    }

    /**
     * The database read, filtering and sorting run on the caller's thread, which is a background
     * thread from initData or the ASYNC handler; only setData is posted to the UI thread.
     */
    private fun updateConversation() {
        val conversations = ConversationDao.conversationsToEncrypted
        val conversationList = ChatHelper.filterBlankList(conversations)
        Collections.sort(conversationList, ConversationCompare())
        runOnUiThread { messageAdapter.setData(conversationList) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_encrypto, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        // Search opens SearchActivity with true, and the crypto item opens CryptoSettingActivity;
        // the result still comes from super for every item.
        when {
            id == R.id.menu_item_search -> SearchActivity.start(this, true)
            id == R.id.menu_item_crypto -> startActivity(this, CryptoSettingActivity::class.java)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the ASYNC handler from being called after the activity is gone.
        EventBus.getDefault().unregister(this)
    }


}
