package com.evnovik.im.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.alibaba.fastjson.JSON
import com.evnovik.im.R
import com.evnovik.im.adapter.TmpMessageAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.listener.OnItemClickListener
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.TmpConversation
import com.evnovik.im.core.database.User
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.TmpConversationDao
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.views.HeaderAndFooterWrapper
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_tmp_chat_box.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

class TmpChatBoxActivity : BaseToolbarActivity() {
  private var messageAdapter: TmpMessageAdapter? = null

  private var footerWrapper: HeaderAndFooterWrapper? = null

  override fun initView() {
    super.initView()
    messageAdapter = TmpMessageAdapter()
    footerWrapper = HeaderAndFooterWrapper(messageAdapter)
    val layoutManager = LinearLayoutManager(this)
    layoutManager.orientation = RecyclerView.VERTICAL
    recyclerView.layoutManager = layoutManager
    recyclerView.adapter = footerWrapper

    closeDefaultAnimator(recyclerView)
    messageAdapter?.setOnItemClickListener(ItemClickHandler(messageAdapter!!, this))
    messageAdapter?.setOnItemLongClickListener { _, position ->
      val itemPosition = position - footerWrapper!!.headersCount
      showClearDialog(itemPosition)
    }

    initData()
  }

  class ItemClickHandler(private val adapter: TmpMessageAdapter, private val activity: TmpChatBoxActivity) : OnItemClickListener {

    override fun onItemClick(view: View, position: Int) {
      val itemPosition = position - activity.footerWrapper!!.headersCount
      if (!adapter.isEdit) {
        activity.startChatActivity(itemPosition)
      } else {
        adapter.updateEvent(view, itemPosition)
      }
    }
  }

  private fun closeDefaultAnimator(recyclerView: RecyclerView?) {
    if (recyclerView == null) return
    recyclerView.itemAnimator?.addDuration = 0
    recyclerView.itemAnimator!!.changeDuration = 0
    recyclerView.itemAnimator!!.moveDuration = 0
    recyclerView.itemAnimator!!.removeDuration = 0
    (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    EventBus.getDefault().register(this)
    setContentView(R.layout.activity_tmp_chat_box)
    title = getString(R.string.tmp_chat_box)
  }

  private fun initData(){
    doAsync {
      updateConversation()
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageEvent(messageEvent: MessageEvent) {
    val target = messageEvent.target
    val behavior = messageEvent.behavior
    when (target) {
      "TmpChatBoxActivity" -> if (behavior != null) {
        when (behavior) {
          "updateConversation", "updateConversation" -> updateConversation()
        }
      }
    }

  }

  private fun showClearDialog(itemPosition: Int) {
    val conversation = messageAdapter!!.mData[itemPosition]
    val optionList = arrayOf(getString(R.string.clear_conversation), getString(R.string.delete_conversation))
    val buttonList = arrayOf(getString(R.string.delete))
    DialogHelper.showItemsChooseDialog(this, buttonList, ClearDialogClickListener(this, optionList, itemPosition, conversation)).show()
  }

  class ClearDialogClickListener(private val activity: TmpChatBoxActivity, private val items: Array<String>, private val position: Int, private val conversation: TmpConversation) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
      dialog.dismiss()
      when (which) {
        0 -> DialogHelper.showItemsChooseDialog(activity, items, ClearTypeClickListener(this)).show()
      }
    }

    class ClearTypeClickListener(private val parent: ClearDialogClickListener) : DialogInterface.OnClickListener {

      override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        when (which) {
          0 // 清除所有聊天记录
          ->
            // 需要弹出一次提示框
            DialogHelper.showSimpleDialog(parent.activity, parent.activity.getString(R.string.you_sure_delete_messges), ClearMessagesClickListener(this)).show()
          1 // 删除对话
          -> {
          val deleteTip = parent.activity.getString(R.string.sure_you_want_to_delete_conversation_with)
          DialogHelper.showSimpleDialog(parent.activity, deleteTip + "\"" + parent.conversation.name + "\"" + parent.activity.getString(R.string.with_conversation_tip) + "?", DeleteConversationClickListener(this)).show()
        }
        }
      }

      class ClearMessagesClickListener(private val typeListener: ClearTypeClickListener) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
          typeListener.parent.activity.clearChatRecorder(typeListener.parent.position, false)
          dialog.dismiss()
        }
      }

      class DeleteConversationClickListener(private val typeListener: ClearTypeClickListener) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
          typeListener.parent.activity.clearChatRecorder(typeListener.parent.position, true)
          dialog.dismiss()
        }
      }
    }
  }

  // 删除聊天记录
  fun clearChatRecorder(itemPosition: Int, isDeleteConversation: Boolean = false) {
    val conversation:TmpConversation = messageAdapter!!.mData[itemPosition]
    val roomId = conversation.roomId
    // 先删除与该会话有关的所有聊天记录
    ChatHelper.deleteChatMessage(roomId)
    if (isDeleteConversation) {
      DataSupport.deleteAll(TmpConversation::class.java, "roomid=?", roomId)
      messageAdapter?.removeItem(itemPosition)
      footerWrapper?.notifyItemRemoved(itemPosition + footerWrapper!!.headersCount)
    } else {
      conversation.content = ""
      conversation.replaceSave()
      messageAdapter?.notifyItemChanged(itemPosition)
      footerWrapper?.notifyItemChanged(itemPosition + footerWrapper!!.headersCount)

    }
    setConversation(conversation)

  }

    @SingleClick
    fun startChatActivity(position: Int) {
      val conversation: TmpConversation = messageAdapter!!.mData[position]
      if (conversation.friendInfo == null) {
        conversation.friendInfo = FriendInfo()
        conversation.friendInfo!!.name = conversation.name
        conversation.friendInfo!!.friend_id = conversation.ailloId
        conversation.friendInfo!!.roomId = conversation.roomId
        conversation.friendInfo!!.sex = conversation.sex
        conversation.friendInfo!!.avatar = conversation.avatar
        conversation.friendInfo!!.uid = conversation.userId
      }
      val friendInfo = conversation.friendInfo
      val intent = ChatActivity.initIntent(this, friendInfo!!,true)
      if (!TextUtils.isEmpty(conversation.draft)) {
        intent.putExtra("chatDraft", conversation.draft)
      }
      if (!TextUtils.isEmpty(conversation.draftJSON)) {
        val users = JSON.parseArray(conversation.draftJSON, User::class.java)
        intent.putExtra("chatDraftList", users as Serializable)
      }
      startActivity(intent)
      setConversation(conversation)
      messageAdapter?.mData?.set(position, conversation)
      messageAdapter?.notifyItemChanged(position, conversation)
      footerWrapper?.notifyItemChanged(position)
    }

  private fun setConversation(conversation: TmpConversation){
    val conversationBox = ConversationDao.getConversation("100010")
    if(conversationBox!=null)conversationBox.msgNum = conversationBox.msgNum - conversation.msgNum
    if(conversationBox!=null)conversationBox.onlineMessage = conversationBox.onlineMessage - conversation.onlineMessage
    conversation.msgNum=0
    conversation.onlineMessage = 0
    conversation.setToDefault("onlineMessage")
    conversation.setToDefault("msgNum")
    conversation.replaceSave()
    conversationBox?.replaceSave()
  }

  // 更新对话列表
  private fun updateConversation() {
    val tmpConversations = TmpConversationDao.getConversations()
    val tmpConversationList = ChatHelper.tmpFilterBlankList(tmpConversations)
    runOnUiThread {
      messageAdapter?.setData(tmpConversationList)
      footerWrapper?.notifyDataSetChanged()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    updateTmpChatBoxCount()
    EventBus.getDefault().unregister(this)
  }

  private fun updateTmpChatBoxCount() {
    var sum = 0
    var sumAll = 0
    val conversation = ConversationDao.getConversation("100010")
    if (messageAdapter?.mData != null) {
      for (cr in messageAdapter?.mData!!) {
        sumAll += cr.onlineMessage
        sum += cr.msgNum
      }
    }
    if (conversation != null) {
      conversation.msgNum = if (sum < 0) 0 else sum
    }
    if (conversation != null) {
      conversation.onlineMessage = if (sumAll < 0) 0 else sumAll
    }
    if (messageAdapter?.mData != null && messageAdapter?.mData!!.size == 0){
      if (conversation != null) {
        conversation.msgNum = 0
      }
      if (conversation != null) {
        conversation.onlineMessage = 0
      }
      if (conversation != null) {
        conversation.content = ""
      }
    }
    if (conversation != null) {
      conversation.saveOrUpdate("roomId=?", conversation.roomId)
    }
    val event = MessageEvent("chatFragment", "updateConversation")
    event.conversation = conversation
    EventBus.getDefault().post(event)
  }

  companion object {
    fun start(context: Context) {
      startActivity(context, TmpChatBoxActivity::class.java)
    }
  }
}
