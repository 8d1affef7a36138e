/*
 * Lets the user pick encrypted-chat friends and creates an encrypted group from them. Friends are
 * loaded off the main thread, sorted and pushed through a DataViewModel whose observer fills the
 * indexed list. Ticking a row reaches select, which toggles the friend in three stores kept in
 * step: the horizontal strip adapter, the members map and checkList. The Complete button shows the
 * strip count and, with two or more picked, sends a CreateGroupModel; on success the group is
 * saved as encrypted, system messages are built in the background and the group chat opens. A
 * friend passed in the intent stays pinned in the selection.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.CryptoFriendListAdapter
import com.evnovik.im.adapter.SelectFriendAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.listener.OnUpdateFriendListener
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CryptoToggle
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.SelectLinearLayout
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.CreateGroupModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MyMemberBean
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.CryptoHelper
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.viewmodel.DataViewModel
import com.rendara.bluebean.R as BlueR
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CryptoGroupListActivity : BaseToolbarActivity() {
    /**
     * Set from the intent extra in initView; when non-null this friend is preselected and cannot
     * be removed from the strip or unticked in the list.
     */
    var friend: FriendInfo? = null
    /**
     * Keyed by friend_id, so selecting the same id again overwrites its entry; the values become
     * the member list sent to the server.
     */
    private val members by lazy { hashMapOf<String, MyMemberBean>() }//选择的朋友

    companion object {

        private const val FRIEND_KEY = "is_friend"

        fun start(context: Context) {
            // When CryptoToggle.isContinues() returns true the activity is not opened at all.
            if (CryptoToggle.isContinues()) return
            context.startActivity(Intent(context, CryptoGroupListActivity::class.java))
        }

        fun start(context: Activity, friendInfo: FriendInfo) {
            val intent = Intent(context, CryptoGroupListActivity::class.java)
            intent.putExtra(FRIEND_KEY, friendInfo)
            // Started for result with request code 102; the friend travels as a Serializable extra
            // under FRIEND_KEY and is read back in initView.
            context.startActivityForResult(intent, 102)
        }
    }

    /**
     * Friend ids in the order they were picked; passed to CreateGroupModel and then to
     * GroupChatActivity.start.
     */
    private val checkList by lazy {
        ArrayList<String>()
    }//选择的ID

    private val selectLayoutManager by lazy {
        LinearLayoutManager(this, OrientationHelper.HORIZONTAL, false)
    }
    /**
     * Building this adapter also attaches it to the strip's RecyclerView, so the first access
     * needs the layout set in onCreate.
     */
    private val selectAdapter by lazy {
        SelectFriendAdapter(this).also { adapter ->
            adapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
                override fun onClicked(view: View?, i: Int) {
                    val info = adapter.data[i]
                    // Tapping the pinned friend in the strip does nothing.
                    if (friend != null) {
                        if (friend?.friend_id == info.friend_id)
                            return
                    }
                    removeChecked(info)
                    // The flag is cleared and the main list refreshed so the row's checkbox shows
                    // as unticked again.
                    info.isSelect = false
                    this@CryptoGroupListActivity.adapter.notifyDataSetChanged()
                    horizontalVisibility()
                }
            })
            selectRecyclerView.run {
                layoutManager = selectLayoutManager
                setHasFixedSize(true)
                itemAnimator = ScaleInAnimator()
                this.adapter = adapter
            }
        }
    }

    /**
     * The strip is shown only while at least one friend is selected.
     */
    internal fun horizontalVisibility() {
        if (selectAdapter.itemCount > 0)
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(true)
        else
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(false)
    }

    private val selectRecyclerView by lazy {
        findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<View>(R.id.selectRecyclerView) as RecyclerView
    }

    /**
     * Only text changes act: each one filters the main list; submit and close are ignored.
     */
    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchClosed() {
            }

            override fun onSearchTextChange(text: String) {
                adapter.filter.filter(text)
            }

            override fun onQueryTextSubmit(text: String) {
            }
        })
    }

    private fun removeMember(userId: String?) {
        if (members.containsKey(userId)) {
            members.remove(userId)
        }
    }

    /**
     * Used when the selection becomes empty: the button is disabled and its label loses the count.
     */
    private fun gone() {
        setRightButtonClickEnable(false)
        setRightText(getString(R.string.Complete))
    }

    /**
     * Removes the friend from the strip, the members map and checkList. The label count is read
     * from the strip data after removal, so with three selected, removing one shows Complete(2);
     * reaching zero calls gone. The row's isSelect flag and strip visibility are left to the
     * caller.
     */
    internal fun removeChecked(info: FriendInfo) {
        val list = selectAdapter.data
        selectAdapter.removeItem(info)
        removeMember(info.friend_id)
        if (this.checkList.contains(info.friend_id))
            this.checkList.remove(info.friend_id)
        val size = list.size
        if (size > 0) {
            setRightButtonClickEnable(true)
            setRightText(getString(R.string.Complete) + "(" + size + ")")
        } else
            gone()
    }

    /**
     * Main indexed list; every toggle the adapter reports through onUpdateCount is routed into
     * select.
     */
    private val adapter by lazy {
        CryptoFriendListAdapter().also { adapter ->
            adapter.setOnUpdateCountListener(object : OnUpdateFriendListener {
                override fun onUpdateCount(model: FriendInfo) {
                    select(model)
                }
            })
            adapter.setOnItemContentClickListener(object :
                IndexableAdapter.OnItemContentClickListener<FriendInfo> {
                // The pinned friend's checkbox is forced back on and the click ends there; any
                // other row hands its checkbox and entity to adapter.sendEvent.
                override fun onItemClick(view: View, currentX: Int, currentY: Int, entity: FriendInfo) {
                    val cbToggle = view.findViewById<View>(BlueR.id.cbToggle) as CheckBox
                    if (friend != null) {
                        // 传入的好友始终保持选中
                        if (friend?.friend_id == entity.friend_id) {
                            cbToggle.isChecked = true
                            return
                        }
                        adapter.sendEvent(
                            view.findViewById(BlueR.id.cbToggle),
                            entity
                        )
                    } else {
                        adapter.sendEvent(
                            cbToggle,
                            entity
                        )
                    }
                }
            })
        }
    }

    /**
     * The observer is registered on first access, which happens in loadData's UI-thread block;
     * each emission replaces both suggestList and the list data.
     */
    private val viewModel by lazy {
        DataViewModel<List<FriendInfo>>().apply {
            observe(this@CryptoGroupListActivity, Observer {
                adapter.suggestList = it
                adapter.setDatas(it)
                // Runs on every emission. select() toggles, so the pinned friend is only added
                // when it is missing from the strip.
                friend?.let {
                    if (!selectAdapter.data.contains(it)) select(it)
                }
            })
        }
    }

    /**
     * Toggles a friend in the selection. With two friends in the strip, selecting a third adds it
     * to the members map, checkList and strip, scrolls the strip to its last item and sets the
     * label to Complete(3). Selecting one already in the strip goes through removeChecked instead.
     */
    internal fun select(info: FriendInfo) {
        val data = selectAdapter.data
        if (data.contains(info)) {
            removeChecked(info)
        } else {
            val member = MyMemberBean()
            member.name = info.name
            member.avatar = info.avatar
            member.userId = info.friend_id
            members[info.friend_id] = member
            checkList.add(info.friend_id)
            selectAdapter.addMoreData(info)
            selectLayoutManager.scrollToPosition(selectAdapter.itemCount - 1)
            setRightButtonClickEnable(true)
            setRightText(getString(R.string.Complete) + "(" + data.size + ")")
        }
        horizontalVisibility()
    }

    private fun setRightText(text: String) {
        setRightButtonText(text)
    }

    /**
     * The pinned friend is read before loadData so the background task can preselect it.
     */
    override fun initView() {
        super.initView()
        EventBus.getDefault().register(this)
        // The extra exists only when the activity was started through the overload that takes a
        // FriendInfo.
        if (intent.extras?.containsKey(FRIEND_KEY) == true) {
            this@CryptoGroupListActivity.friend =
                intent.getSerializableExtra(FRIEND_KEY) as FriendInfo
        }
        loadData()
        setRightButtonClickEnable(false)
        setSearchIconVisibility(true)
        setRightText(getString(R.string.Complete))
        findViewById<IndexableLayout>(R.id.indexLayout).apply {
            setLayoutManager(LinearLayoutManager(context))
            setCompareMode(IndexableLayout.MODE_NONE)
            showAllLetter(false)
            setOverlayStyle_MaterialDesign(Theme.getThemeColor())
            setAdapter(this@CryptoGroupListActivity.adapter)
        }
        textRightView?.setOnClickListener {
            SoftInputHelper.closeSoftKeyboard(findViewById<IndexableLayout>(R.id.indexLayout))
            // The button is disabled and the loading prompt shown before the count is checked.
            textRightView?.isEnabled = false
            showLoadingPromptView()
            val count = selectAdapter.data.count()
            // One friend only brings a toast asking for at least two; two or more send the
            // request.
            when {
                count == 1 -> {
                    dismissPromptView()
                    ToastUtils.getInstance()
                        .shortToast(getString(R.string.please_select_least_two_friends))
                }
                count > 1 -> {
                    createGroupToServer()
                }
            }
        }
    }

    /**
     * The creator is built from the stored personal info and passed apart from the picked members.
     */
    private fun createGroupToServer() {
        val personalInfo = AppSharePre.getPersonalInfo()
        val creator = MyMemberBean()
        creator.userId = personalInfo.id
        creator.avatar = personalInfo.avatar
        creator.name = personalInfo.name

        this@CryptoGroupListActivity.textRightView?.isEnabled = false
        // A snapshot of the picked members at the moment of the click.
        val list = ArrayList(this@CryptoGroupListActivity.members.values)
        // 默认群名称为创建者昵称 + R.string.group_name
        val model = CreateGroupModel(
            personalInfo.name + getString(R.string.group_name),
            checkList, creator, list, true, false
        )
        GroupInterface.createGroup(model, object : BaseRequestCallback<GroupInfo>() {

            // On failure the prompt is hidden and the server message is shown. The button is
            // re-enabled here so the request can be sent again.
            override fun onFailure(errCode: Int?, errMsg: String?) {
                super.onFailure(errCode, errMsg)
                this@CryptoGroupListActivity.textRightView?.isEnabled = true
                dismissPromptView()
                ToastUtils.getInstance().shortToast(errMsg)
            }

            override fun onSuccess(info: GroupInfo) {
                // The group is flagged as encrypted with 1 and saved locally before any background
                // work.
                info.setIsEncryptGroup(1)
                info.replaceSave()
                // In the background: the group list is told to refresh, the system message text is
                // built, the encrypted-group system message is created and the member list
                // synchronised; UI work then moves back to the main thread.
                doAsync {
                    // 通知更新群聊列表
                    EventBus.getDefault().post(
                        MessageEvent(
                            "groupFragment",
                            "updateGroupList",
                            null
                        )
                    )
                    // This list shadows the outer one and holds the picked members filtered
                    // against the userIds the server returned.
                    val list = ChatHelper.getFilterMember(list, info.userIds)
                    val contentStr = ChatHelper.getContentStr(personalInfo.name, list, personalInfo)
                    //创建群聊系统消息。
                    val message: ChatMessage =
                        ChatHelper.createSystemMessage(
                            info.roomId,
                            null,
                            contentStr,
                            SystemPushStatus.createGroup.type,
                            null,
                            null,
                            true
                        )
                    ChatHelper.createCryptoGroupSystemMessage(info.roomId)
                    CryptoHelper.getCryGroupMemberSynchronize(info.roomId)
                    // Delivers the creation message, hides the prompt, opens the new group chat
                    // with the picked ids and closes this screen.
                    this@CryptoGroupListActivity.runOnUiThread {
                        MessageHelper.receiveNewsMessage(message, true)
                        dismissPromptView()
                        GroupChatActivity.start(
                            this@CryptoGroupListActivity,
                            info, true, checkList
                        )
                        finish()
                    }
                }

            }
        })
    }
    /**
     * 加载并排序加密好友列表
     */
    private fun loadData() {
        // The friend list is read and sorted off the main thread.
        doAsync {
            val cryFriendList = DataHelper.getCryFriendList()
            val sortList = DataHelper.sortByFriends(cryFriendList)
            // 预选传入的好友
            if (friend != null) {
                sortList.find {
                    it.friend_id == friend?.friend_id
                }?.let {
                    // The flag is flipped rather than set, so it ends true only if it was false
                    // when loaded.
                    it.isSelect = !it.isSelect
                }
            }
            // Results are posted on the UI thread because the viewModel observer updates views and
            // the strip.
            runOnUiThread {
                viewModel.value = sortList
                dismissPromptView()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initSearch and before any lazy view or adapter is touched.
        setContentView(R.layout.activity_choose_linkman)
        title = getString(R.string.contact)
        initSearch()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView.
        EventBus.getDefault().unregister(this)//解除订阅
    }

    /**
     * 好友列表有更新且当前列表为空时重新加载
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        // Reloads only for target friendActivity with behavior updateMessage, and only when the
        // list is empty, so a populated list and its ticks are left as they are.
        when (messageEvent.target) {
            "friendActivity" -> {
                when (messageEvent.behavior) {
                    "updateMessage" -> {
                        if (adapter.getmDatas().isEmpty()) loadData()
                    }
                }
            }
        }
    }


}
