/*
 * Shows the user's encrypted-friend list, lets them pick contacts into a horizontal strip, and
 * creates an encrypted group from that pick. loadData sorts DataHelper.cryFriendList off the UI
 * thread and posts it to viewModel, whose observer fills the indexed list adapter. Ticking a row
 * reaches select, and removing goes through removeChecked; both keep selectAdapter.data, the
 * members map and checkList in step. The right toolbar button sends two or more picks to
 * createGroupToServer, which saves the group, builds system messages and opens GroupChatActivity.
 * EventBus is registered in initView and unregistered in onDestroy.
 */
package com.rendara.bluebean

import adapter.CryptoFriendListAdapter
import adapter.SelectFriendAdapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import base.BaseRecyclerViewAdapter
import base.BaseToolbarActivity

import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.listener.OnUpdateFriendListener
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.common.widget.SelectLinearLayout
import com.rendara.aillo.common.widget.index.IndexableAdapter
import com.rendara.aillo.common.widget.index.IndexableLayout
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.CreateGroupModel
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.MyMemberBean
import com.rendara.aillo.core.model.SystemPushStatus

import helper.ChatHelper
import helper.CryptoHelper
import helper.DataHelper
import helper.GroupInterface
import helper.MessageHelper

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import viewmodel.DataViewModel

class CryptoGroupListActivity : BaseToolbarActivity() {
    /**
     * Picked friends keyed by friend_id; its values become the member list sent to the server,
     * while the creator is passed separately.
     */
    private val members by lazy { HashMap<String, MyMemberBean>() }
    /**
     * Picked friend ids in the order they were added; passed to CreateGroupModel and to
     * GroupChatActivity.start.
     */
    private val checkList by lazy { ArrayList<String>() }
    private val selectLayoutManager by lazy { LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) }
    /**
     * The first access to this adapter also attaches it to selectRecyclerView. Tapping a chip
     * unpicks that friend, clears its isSelect flag and refreshes the main list so its checkbox
     * clears too.
     */
    private val selectAdapter by lazy {
        SelectFriendAdapter(this).also {
            it.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
                override fun onClicked(view: View, position: Int) {
                    val friend = it.data[position] as FriendInfo
                    removeChecked(friend)
                    friend.isSelect = false
                    adapter.notifyDataSetChanged()
                    horizontalVisibility()
                }
            })
            selectRecyclerView.apply {
                layoutManager = selectLayoutManager
                setHasFixedSize(true)
                itemAnimator = ScaleInAnimator()
                adapter = it
            }
        }
    }
    private val selectRecyclerView by lazy {
        findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView)
    }

    /**
     * Main indexed list. Counting updates go to select, and tapping a row's content passes that
     * row's checkbox and entity to sendEvent.
     */
    private val adapter by lazy {
        CryptoFriendListAdapter().also { adapter ->
            adapter.setOnUpdateCountListener(object : OnUpdateFriendListener {
                override fun onUpdateCount(model: FriendInfo) {
                    select(model)
                }
            })
            adapter.setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<FriendInfo> {
                override fun onItemClick(currentView: View?, indexEntitySize: Int, contentIndex: Int, entity: FriendInfo?) {
                    // Both currentView and entity are forced non-null here, so a null from the
                    // index layout throws.
                    val box = currentView!!.findViewById<CheckBox>(R.id.cbToggle)
                    adapter.sendEvent(box, entity!!)
                }
            })
        }
    }

    /**
     * The observer feeds the same list to both the suggestion list and the main data.
     */
    private val viewModel: DataViewModel<List<FriendInfo>> by lazy {
        DataViewModel<List<FriendInfo>>().also {
            it.observe(this,object :Observer<List<FriendInfo>>{
                override fun onChanged(t: List<FriendInfo>?) {
                    adapter.setSuggestList(t)
                    adapter.setDatas(t)
                }
            })
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, CryptoGroupListActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Toggles a friend: if it is already in selectAdapter.data it is removed through
     * removeChecked. Otherwise a MyMemberBean is built from its name, avatar and friend_id, and it
     * is added to all three stores.
     */
    internal fun select(model: FriendInfo) {
        val friends = selectAdapter.data
        if (friends.contains(model)) {
            removeChecked(model)
        } else {
            val member = MyMemberBean().apply {
                name = model.name
                avatar = model.avatar
                userId = model.friend_id
            }
            members[model.friend_id] = member
            checkList.add(model.friend_id)
            selectAdapter.addNewData(model)
            selectLayoutManager.scrollToPosition(0)
            rightButtonClickEnable = true
            // The label reads the size of selectAdapter.data, for example "Complete(3)" when three
            // friends are in the strip.
            setRightText(getString(R.string.Complete) + "(" + friends.size + ")")
        }
        horizontalVisibility()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_linkman)
        title = getString(R.string.contact)
        initSearch()
    }

    /**
     * 加载并排序加密好友列表
     */
    private fun loadData() {
        // Sorting runs in the background. Setting the value and dismissing the prompt must run on
        // the UI thread, because the observer touches views.
        doAsync {
            val friendList = DataHelper.sortByFriends(DataHelper.cryFriendList)
            runOnUiThread {
                viewModel.setValue(friendList as ArrayList<FriendInfo>)
                dismissPromptView()
            }
        }
    }

    /**
     * Reacts only to target "friendActivity" with behavior "updateMessage". It reloads only while
     * the list has no data yet, so a list already on screen is not rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "friendActivity") {
            if (behavior != null) {
                when (behavior) {
                    "updateMessage" -> {
                        if (adapter.mDatas.isEmpty()) {
                            loadData()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView() {
        super.initView()
        // Registration here pairs with the unregister in onDestroy.
        EventBus.getDefault().register(this)
        loadData()
        // The button starts disabled; select enables it when the first friend is picked.
        rightButtonClickEnable = false
        searchIconVisibility = true
        setRightText(getString(R.string.Complete))
        findViewById<IndexableLayout>(R.id.indexLayout).apply {
            setLayoutManager(LinearLayoutManager(context))
            setCompareMode(2)
            showAllLetter(false)
            setOverlayStyle_MaterialDesign(Theme.getThemeColor())
            setAdapter(adapter)
        }
        // Closes the keyboard, disables the button and shows loading before checking the count.
        // With exactly one pick it dismisses loading and shows a toast; with two or more it
        // creates the group.
        getTextRightView()?.setOnClickListener {
            SoftInputHelper.closeSoftKeyboard(findViewById(R.id.indexLayout))
            getTextRightView()?.isEnabled = false
            showLoadingPromptView()
            val checkFriends = selectAdapter.data
            when {
                checkFriends.size == 1 -> {
                    dismissPromptView()
                    ToastUtils.getInstance().shortToast(getString(R.string.please_select_least_two_friends))
                    return@setOnClickListener
                }
                checkFriends.size > 1 -> {
                    createGroupToServer()
                }
            }
        }
    }

    /**
     * 创建群聊
     */
    private fun createGroupToServer() {
        // The stored personal info supplies the creator bean and the group name, which is the
        // creator's name followed by the group_name string.
        val self = AppSharePre.getPersonalInfo()
        val selfBean = MyMemberBean().apply {
            userId = self.id
            avatar = self.avatar
            name = self.name
        }
        getTextRightView()?.isEnabled = false
        // Snapshot of the picked members. It is reused after success to work out which names
        // appear in the create-group system message.
        val list = ArrayList<MyMemberBean>(members.values)
        GroupInterface.createGroup(CreateGroupModel(self.name + getString(R.string.group_name), checkList, selfBean, list, true), object : BaseRequestCallback<GroupInfo>() {
            override fun onSuccess(t: GroupInfo) {
                // The group is flagged as encrypted before replaceSave, so the stored record
                // carries the flag.
                t.isEncryptGroup = 1
                t.replaceSave()
                // In the background this asks the group list to refresh, builds the create-group
                // system message, creates the crypto group message and syncs crypto members. The
                // UI thread then delivers the message, opens the chat and closes this screen.
                doAsync {
                    EventBus.getDefault().post(MessageEvent("groupFragment", "updateGroupList", null))
                    val memberNameString = ChatHelper.getFilterMember(list, t.userIds)
                    val roomId = t.roomId
                    val content = ChatHelper.getContentStr(self.name, memberNameString, self)
                    val systemMessage = ChatHelper.createSystemMessage(roomId, null, content, SystemPushStatus.createGroup.type, null, null, true)
                    ChatHelper.createCryptoGroupSystemMessage(t.roomId);
                    CryptoHelper.getCryGroupMemberSynchronize(t.roomId);
                    runOnUiThread {
                        MessageHelper.receiveNewsMessage(systemMessage, true)
                        dismissPromptView()
                        GroupChatActivity.start(this@CryptoGroupListActivity,t,true,checkList)
                        finish()
                    }
                }
            }

            // On failure the loading prompt is dismissed and the button re-enabled so the user can
            // retry. The server's message is shown as a toast.
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                dismissPromptView()
                getTextRightView()?.isEnabled = true
                ToastUtils.getInstance().shortToast(message)
            }
        })
    }

    /**
     * 从已选列表中剔除
     *
     * @param model
     */
    internal fun removeChecked(model: FriendInfo) {
        // Removes the friend from the strip, the members map and checkList alike. The count is
        // read after removeItem, so dropping one of three gives "Complete(2)". At zero, gone()
        // disables the button and resets the label.
        val checkFriends = selectAdapter.data
        selectAdapter.removeItem(model)
        removeMember(model.friend_id)
        if (checkList.contains(model.friend_id)) {
            checkList.remove(model.friend_id)
        }
        val count = checkFriends.size
        if (count > 0) {
            rightButtonClickEnable = true
            setRightText(getString(R.string.Complete) + "(" + count + ")")
        } else {
            gone()
        }
    }

    /**
     * 移除群成员
     *
     * @param id
     */
    private fun removeMember(id: String) {
        if (members.containsKey(id)) {
            members.remove(id)
        }
    }

    /**
     * 是否显示已选视图
     */
    internal fun horizontalVisibility() {
        // The selected strip is shown only while selectAdapter holds at least one item.
        if (selectAdapter.itemCount > 0) {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(true)
        } else {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(false)
        }
    }

    /**
     * Restores the idle state: button disabled, label without a count.
     */
    private fun gone() {
        rightButtonClickEnable = false
        setRightText(getString(R.string.Complete))
    }

    private fun setRightText(content: String) {
        setRightButtonText(content)
    }

    /**
     * Opens the search icon and runs the list adapter's filter on every text change. Submitting or
     * closing the search does nothing.
     */
    private fun initSearch() {
        searchIconOpen()
        getSearchToolbar()?.apply {
            setListener(object : SearchToolbar.SearchListener {
                override fun onSearchTextChange(newText: String?) {
                    adapter.filter.filter(newText)
                }

                override fun onQueryTextSubmit(query: String?) {
                }

                override fun onSearchClosed() {
                }

            })
        }
    }
}
