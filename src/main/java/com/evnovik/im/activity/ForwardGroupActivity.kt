/*
 * Lets the user pick group chats to forward to and returns the picks to the calling activity. The
 * caller passes the groups it already chose under "result". A background task turns every stored
 * group into a group-chat Conversation and marks the ones already chosen. Tapping a row adds its
 * conversation to a horizontal strip or removes it from there. The Complete button in the toolbar
 * tracks how many are chosen. Pressing Complete sends the strip's contents back under the same
 * "result" key with RESULT_OK. EventBus messages aimed at this screen can show toasts while it is
 * open.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.RecentContactAdapter
import com.evnovik.im.adapter.SelectRecentContactAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.FileThreadUtils
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.MessageEvent
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import kotlinx.android.synthetic.main.activity_forward_link.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ForwardGroupActivity : BaseToolbarActivity() {

    companion object {
        /**
         * Callers compare the request code in onActivityResult against this value (1001) to
         * recognise this picker's result.
         */
        const val GROUP_REQUEST_CODE = 1001
        private const val SELECT_COUNT = "select_count"
        private const val IS_CRYPTO_MESSAGE = "is_crypto_message"
        private const val IS_HIDE_CONVERSATION = "is_hide_conversation"

        /**
         * Sends the caller's current selection so that matching groups show as already chosen;
         * selectCount reaches the list adapter as its selectSize.
         */
        @SingleClick(1000)
        fun start(context: Activity, selects: ArrayList<Conversation>, selectCount: Int, isCryptoMessage: Boolean = false, isHideConversation: Boolean = false) {
            val intent = Intent(context, ForwardGroupActivity::class.java)
            intent.putExtra("result", selects)
            intent.putExtra(IS_CRYPTO_MESSAGE, isCryptoMessage)
            intent.putExtra(IS_HIDE_CONVERSATION, isHideConversation)
            intent.putExtra(SELECT_COUNT, selectCount)
            context.startActivityForResult(intent, GROUP_REQUEST_CODE)
        }
    }

    /**
     * Nullable because onDestroy drops it; SelectItemClickListener reads this field and checks it
     * for null before use.
     */
    @JvmField
    var recentContactAdapter: RecentContactAdapter? = null

    /**
     * Backs the horizontal strip of chosen conversations; whatever it holds when Complete is
     * pressed becomes the result.
     */
    internal lateinit var selectRecentContactAdapter: SelectRecentContactAdapter

    private val selectRecyclerView by lazy {
        selectLayout.findViewById<RecyclerView>(R.id.selectRecyclerView)
    }

    /**
     * The strip and its divider line are shown only while at least one conversation is chosen.
     */
    internal fun horizontalVisibility() {
        if (selectRecentContactAdapter.itemCount > 0) {
            selectLayout.display(true)
            line.visibility = View.VISIBLE
        } else {
            selectLayout.display(false)
            line.visibility = View.GONE
        }
    }


    /**
     * Shows a loading view first. The group list is then built on a cached background thread and
     * delivered to the adapter in onSuccess.
     */
    private fun initData() {
        showLoadingPromptView()
        // When the extra is missing the adapter gets 0.
        recentContactAdapter?.selectSize = intent.getIntExtra(SELECT_COUNT, 0)
        FileThreadUtils.executeByCached(object : FileThreadUtils.SimpleTask<List<Conversation>>() {

            override fun doInBackground(): List<Conversation> {
                // Indexes the incoming selection by roomId so each group can be checked with one
                // map lookup; if two entries share a roomId, the last one wins.
                val map = HashMap<String, Conversation>()
                val selects: ArrayList<Conversation> = intent.getSerializableExtra("result") as ArrayList<Conversation>
                for (select in selects) {
                    map[select.roomId] = select
                }
                val conversations = arrayListOf<Conversation>()

                val allGroups = GroupDao.getGroupsAll()
                // If the DAO returns null, the result stays an empty list and the screen shows no
                // rows.
                if (allGroups != null) {
                    allGroups.forEach {
                        val conversation = Conversation()
                        conversation.chatType = ConversationType.GROUP_CHAT.value
                        conversation.name = it.name
                        conversation.roomId = it.roomId
                        // Only an isEncryptGroup value of exactly 1 marks the conversation as
                        // encrypted; 0 or any other value leaves it plain.
                        conversation.isEncrypted = it.isEncryptGroup == 1
                        // groups that were already chosen come back pre-selected
                        if (map.containsKey(it.roomId)) {
                            conversation.isSelect = true
                            conversation.isEnable = true
                        }
                        conversations.add(conversation)
                    }
                }
                return conversations
            }

            override fun onSuccess(conversations: List<Conversation>) {
                // Ends the loading view that was started at the top of initData.
                dismissPromptView()
                recentContactAdapter?.setNewData(conversations)

            }

        })
    }

    /**
     * The strip adapter is created first because the list adapter takes it in its constructor.
     * initData runs last so its result lands in an adapter that is already attached.
     */
    override fun initView() {
        super.initView()
        tvRecent.text = getString(R.string.select_group_chat)
        tvContact.visibility = View.GONE

        // Complete stays disabled until the first conversation is chosen.
        setRightButtonClickEnable(false)
        selectRecentContactAdapter = SelectRecentContactAdapter(this)
        recentContactAdapter = RecentContactAdapter(selectRecentContactAdapter)
        recentContactAdapter?.run {
            setOnUpdateCountListener(object : RecentContactAdapter.OnUpdateCountListener {
                // A tap toggles the row. If the strip already holds an equal conversation,
                // removeChecked takes it out. Otherwise it is added, the strip scrolls to the end
                // and Complete shows the count.
                override fun onUpdateCount(position: Int) {
                    val conversation = data[position] as Conversation
                    val datas = selectRecentContactAdapter.getData()
                    if (datas.contains(conversation)) {
                        removeChecked(conversation)
                    } else {
                        selectRecentContactAdapter.addMoreData(conversation)
                        scrollPosition()
                        setRightButtonClickEnable(true)
                        setRightButtonText(getString(R.string.Complete) + "(" + datas.size + ")")
                    }

                    horizontalVisibility()
                }
            })
            recyclerView.layoutManager = LinearLayoutManager(this@ForwardGroupActivity)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = this
        }
        val selectItemClickListener = SelectItemClickListener(selectRecentContactAdapter, this)
        selectRecentContactAdapter.setOnItemClickListener(selectItemClickListener)
        selectRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        selectRecyclerView.itemAnimator = ScaleInAnimator()
        selectRecyclerView.adapter = selectRecentContactAdapter
        // Hands the strip's contents back under "result" and closes the screen.
        textRightView?.setOnClickListener {
            val intent = Intent()
            val selects = selectRecentContactAdapter.getData() as ArrayList<Conversation>
            intent.putExtra("result", selects)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        initData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward_link)
        title = getString(R.string.choose_a_group)
        // Paired with unregister in onDestroy so that events stop once the screen is gone.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, SelectItemClickListener sees a null adapter and only updates the strip.
        recentContactAdapter?.data?.clear()
        recentContactAdapter = null
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        // Only events with target "forwardActivity" and behavior "toastSendMessage" act here:
        // their content is shown as a toast, and every other event is ignored.
        if (target == "forwardActivity") {
            when (behavior) {
                "toastSendMessage" -> {
                    val content = messageEvent.content
                    toast(content)
                }
            }
        }
    }

    /**
     * Removes a conversation from the strip and resets Complete. If items remain, the button stays
     * enabled and shows the count; if the strip is empty, it is disabled with plain text. Both
     * list taps and strip taps use this.
     */
    fun removeChecked(conversation: Conversation) {
        val datas = selectRecentContactAdapter.getData()
        selectRecentContactAdapter.removeItem(conversation)
        if (datas.size > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + datas.size + ")")
        } else {
            setRightButtonClickEnable(false)
            setRightButtonText(getString(R.string.Complete))
        }
    }

    /**
     * Called right after addMoreData; it scrolls the strip to its last position.
     */
    internal fun scrollPosition() {
        val linearLayoutManager = selectRecyclerView.layoutManager as LinearLayoutManager
        linearLayoutManager.scrollToPosition(selectRecentContactAdapter.getItemCount() - 1)
    }
}
