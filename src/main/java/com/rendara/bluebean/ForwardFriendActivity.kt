/*
 * Lets the user pick contacts to forward one chat message to, on top of a list of contacts already
 * chosen by the caller. The caller passes the message and those contacts as intent extras, and
 * initView marks them as selected in a list sorted by headerWord. Tapping a row adds the contact
 * to a horizontal strip or removes it, and the right toolbar button counts strip entries plus
 * preselected contacts. Pressing that button sends a fresh copy of the message to every chosen
 * contact and then finishes. Lazy adapters need setContentView to run first, so the layout is set
 * in onCreate.
 */
package com.rendara.bluebean

import adapter.ForwardFriendAdapter
import adapter.SelectFriendAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseRecyclerViewAdapter
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.widget.SelectLinearLayout
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.model.MessageEvent
import helper.DataHelper
import helper.SendUtils
import java.io.Serializable
import java.util.UUID
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ForwardFriendActivity : BaseToolbarActivity() {
    companion object {
        private const val FRIEND_LIST_KEY = "friend_list"
        private const val CHAT_MESSAGE_KEY = "chat_message"

        /**
         * Both extras are cast to Serializable, so ChatMessage and FriendInfo must be serializable
         * for the launch to succeed.
         */
        fun start(context: Context, chatMessage: ChatMessage, list: ArrayList<FriendInfo>) {
            context.startActivity(
                Intent(context, ForwardFriendActivity::class.java)
                    .putExtra(CHAT_MESSAGE_KEY, chatMessage as Serializable)
                    .putExtra(FRIEND_LIST_KEY, list as Serializable)
            )
        }
    }

    /**
     * Contacts chosen before this screen opened. They count toward the button total, and on send
     * the strip contacts are appended to this list.
     */
    private var arrayList: ArrayList<FriendInfo>? = null
    /**
     * First touched by setData in initView, which also attaches it to the vertical list.
     */
    private val adapter: ForwardFriendAdapter by lazy {
        val adapter = ForwardFriendAdapter(this@ForwardFriendActivity)
        adapter.setOnUpdateCountListener(object : ForwardFriendAdapter.OnUpdateCountListener {
            // Toggles the contact at this position. A contact already in the strip is removed, and
            // any other contact is added at the front of the strip, which scrolls there so the new
            // chip is visible.
            override fun onUpdateCount(position: Int) {
                val friendInfo = adapter.data[position] as FriendInfo
                val data = selectAdapter.data
                if (data.contains(friendInfo)) {
                    removeChecked(friendInfo)
                } else {
                    selectAdapter.addNewData(friendInfo)
                    (selectRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
                    setRightButtonClickEnable(true)
                    // The count is the strip size plus the preselected contacts.
                    setRightButtonText("${getString(R.string.Complete)}(${data.size + (arrayList?.size ?: 0)})")
                }
                horizontalVisibility()

            }
        })

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@ForwardFriendActivity)
            setHasFixedSize(true)
            this.adapter = adapter
        }
        adapter
    }

    private val selectRecyclerView: RecyclerView by lazy {
        val selectLayout = findViewById<SelectLinearLayout>(R.id.selectLayout)
        selectLayout.findViewById<RecyclerView>(R.id.selectRecyclerView)
    }
    /**
     * A horizontal strip of chosen contacts with a scale animation. Tapping a chip deselects that
     * contact.
     */
    private val selectAdapter: SelectFriendAdapter by lazy {
        val adapter = SelectFriendAdapter(this@ForwardFriendActivity)
        adapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(view: View, position: Int) {
                val friendInfo = adapter.data[position] as FriendInfo
                removeChecked(friendInfo)
                friendInfo.isSelect = false
                // The main list shares the FriendInfo objects, so indexOf finds the row whose
                // checkbox must be redrawn.
                this@ForwardFriendActivity.adapter.notifyItemChanged(this@ForwardFriendActivity.adapter.data.indexOf(friendInfo))
                horizontalVisibility()
            }
        })

        selectRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@ForwardFriendActivity, RecyclerView.HORIZONTAL, false)
            setHasFixedSize(true)
            itemAnimator = ScaleInAnimator()
            this.adapter = adapter
        }
        adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward_link)
        setTitle(getString(R.string.select_from_contacts))
        // Balanced by unregister in onDestroy.
        EventBus.getDefault().register(this)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val toMe = messageEvent.target
        val behavior = messageEvent.behavior
        // Only the "forwardActivity" target with the "toastSendMessage" behavior shows its content
        // as a toast. All other events are ignored.
        when (toMe) {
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

    fun removeChecked(model: FriendInfo) {
        val data: MutableList<FriendInfo> = selectAdapter.data
        selectAdapter.removeItem(model)
        // For example, with 1 preselected contact and 2 in the strip, removing one gives 1 + 1 = 2
        // and the button reads "Complete(2)". Only when both are zero does gone() reset the
        // button.
        val size: Int = data.size + (arrayList?.size ?: 0)
        if (size > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText("${getString(R.string.Complete)}($size)")
        } else {
            gone()
        }
    }

    /**
     * Disables the button and drops the count from its label, so nothing can be sent with no
     * recipients.
     */
    private fun gone() {
        val line = findViewById<View>(R.id.line)
        line.visibility = View.GONE
        setRightButtonClickEnable(false)
        setRightButtonText(getString(R.string.Complete))
    }

    override fun initView() {
        super.initView()
        val chatMessage = intent.getSerializableExtra(CHAT_MESSAGE_KEY) as ChatMessage
        arrayList = intent.getSerializableExtra(FRIEND_LIST_KEY) as ArrayList<FriendInfo>

        val friendInfoList = DataHelper.getFriendInfoList()
        // ArrayList.clone is shallow, so the flags reset below change the same FriendInfo objects
        // that DataHelper holds.
        val friendInfos = friendInfoList?.clone() as ArrayList<FriendInfo>?
        // Clear flags left over from earlier selections; the full sorted list is kept
        val sortedList = friendInfos?.sortedBy { it.headerWord }?.also {
            val tempList = ArrayList<FriendInfo>()
            it.forEach {
                if (it.isEnable || it.isSelect) {
                    tempList.add(it)
                }
            }
            tempList.forEach {
                it.isEnable = false
                it.isSelect = false
            }
        }

        setRightButtonClickEnable(false)

        arrayList?.forEach {
            // Preselected contacts are matched by friend_id, not by identity. isEnable is set
            // along with isSelect for these matched rows.
            val friendInfo = sortedList?.find { friendInfo -> it.friend_id == friendInfo.friend_id }
            friendInfo?.run {
                isSelect = true
                isEnable = true
                setRightButtonClickEnable(true)
                setRightButtonText("${getString(R.string.Complete)}(${arrayList?.size})")
            }
        }
        adapter.setData(sortedList)

        val tvContact = findViewById<TextView>(R.id.tvContact)
        tvContact.visibility = View.GONE

        textRightView?.run {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The strip contacts join the preselected ones, so every recipient is in one
                    // list.
                    arrayList?.addAll(selectAdapter.data)
                    // Disabled at once so that a second tap cannot send the message twice.
                    getTextRightView()?.isEnabled = false
                    arrayList?.forEach {
                        // Each recipient gets its own copy with its room, receiver and current
                        // timestamp. One random UUID serves as both messageId and backId.
                        val clone = chatMessage.clone() as ChatMessage
                        clone.roomid = it.roomId
                        clone.timestamp = System.currentTimeMillis()
                        val uuid = UUID.randomUUID()
                        clone.messageId = uuid.toString()
                        clone.receiver = it.friend_id
                        clone.backId = uuid.toString()
                        clone.save()
                        // The copy is saved before being posted to the chat screen and the chat
                        // list, and before it is sent.
                        EventBus.getDefault().post(MessageEvent("chatActivity", "updateMessage", clone))
                        val sendUtils = SendUtils(it)
                        sendUtils.sendMessageDistribute(clone)
                        EventBus.getDefault().post(MessageEvent("chatFragment", "updateMessage", clone))
                    }
                    finish()
                }
            })
        }
    }

    /**
     * Shows the strip and its divider line while at least one contact is in the strip, and hides
     * both when the strip is empty.
     */
    internal fun horizontalVisibility() {
        if (selectAdapter.itemCount > 0) {
            val selectLayout = findViewById<SelectLinearLayout>(R.id.selectLayout)
            selectLayout.display(true)
            val line = findViewById<View>(R.id.line)
            line.visibility = View.VISIBLE
        } else {
            val selectLayout = findViewById<SelectLinearLayout>(R.id.selectLayout)
            selectLayout.display(false)
            val line = findViewById<View>(R.id.line)
            line.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
