/*
 * Lets the user pick a group to forward one chat message to. The message comes in as a
 * serializable extra through start, and initView fills the adapter with DataHelper's ordinary
 * groups. First access to the adapter also attaches it to the RecyclerView. Tapping a group asks
 * for confirmation, then saves a retargeted clone, posts update events to two subscribers, sends
 * it if the group info is found, and closes the screen. While alive, the activity listens on
 * EventBus and shows toasts meant for "forwardActivity".
 */
package com.rendara.bluebean

import adapter.GroupListAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.dao.GroupDao
import com.rendara.aillo.core.model.MessageEvent
import helper.DataHelper
import helper.SendUtils
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ForwardGroupActivity : BaseToolbarActivity() {

    /**
     * The lazy block looks up R.id.recyclerView, so the adapter must first be touched after
     * setContentView has run, or findViewById finds no view.
     */
    private val groupAdapter by lazy {
        GroupListAdapter().apply {
            setOnItemClickListener { _, position ->
                DialogHelper.showSimpleDialog(
                    this@ForwardGroupActivity,
                    getString(R.string.please_confirm_sending),
                    { dialog, _ ->
                        dialog.dismiss()
                        // The position comes from the click, so the group is read from the
                        // adapter's list as it is at confirmation time.
                        val item = data[position]
                        // Works on a clone so the message held in chatMessage is left as passed
                        // in.
                        val newMessage = chatMessage.clone() as ChatMessage
                        // One random UUID fills both backId and messageId, so the two fields match
                        // for the forwarded copy.
                        val messageId = UUID.randomUUID().toString()
                        newMessage.apply {
                            roomid = item.roomId
                            backId = messageId
                            receiver = null
                            timestamp = System.currentTimeMillis()
                            this.messageId = messageId
                        }
                        // The copy is saved locally and announced before sending, so the chat
                        // screens update even when the send step is skipped.
                        newMessage.save()
                        EventBus.getDefault()
                            .post(MessageEvent("GroupChatActivity", "updateMessage", newMessage))
                        EventBus.getDefault()
                            .post(MessageEvent("chatFragment", "updateMessage", newMessage))
                        val roomId = item.roomId
                        // When no group info exists for the room, nothing is sent, but the saved
                        // message and posted events remain.
                        GroupDao.getGroupInfo(roomId)?.let {
                            SendUtils(it).sendMessageDistribute(newMessage)
                        }
                        // Closes after a single forward, so each launch forwards at most once.
                        finish()
                    })
                    .show()
            }
            findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = this
        }
    }
    /**
     * Throws on first access if the extra is missing or not a ChatMessage, so the screen should be
     * opened through start.
     */
    private val chatMessage: ChatMessage by lazy {
        intent.getSerializableExtra(CHAT_MESSAGE_KEY) as ChatMessage
    }

    /**
     * Runs on the main thread, which lets toast be called directly; events with any other target
     * or behavior are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        when (target) {
            "forwardActivity" -> {
                when (behavior) {
                    "toastSendMessage" -> {
                        val content = messageEvent.content
                        toast(content)
                    }
                }
            }
        }
    }

    companion object {

        private const val CHAT_MESSAGE_KEY = "chat_message"

        fun start(context: Context, chatMessage: ChatMessage) {
            context.startActivity(
                Intent(context, ForwardGroupActivity::class.java).putExtra(
                    CHAT_MESSAGE_KEY,
                    chatMessage
                )
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward_group)
        setTitle(getString(R.string.choose_a_group))
        // Registration here is paired with unregister in onDestroy so the bus holds no reference
        // after the activity is gone.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView() {
        super.initView()
        groupAdapter.setData(DataHelper.getOrdinaryGroup())
    }
}
