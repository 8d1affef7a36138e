/*
 * Lets the user pick friends from a locally stored, sorted, indexed friend list and creates a
 * group from those picks on the server. Each selection is tracked in three places that select,
 * removeChecked and the strip click handler keep in step: checkList holds the ids, members holds a
 * MyMemberBean per id, and horizontalList feeds the horizontal strip of chosen friends. initView
 * reads the extras, wires the Complete button and calls initData. initData builds both adapters
 * and starts loadData, which queries on the background and fills the list on the UI thread.
 * Complete calls createGroupToServer; on success it stores the group and a local "create" notice,
 * then opens GroupChatActivity.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.annimon.stream.Stream
import com.evnovik.im.R
import com.evnovik.im.adapter.CryptoFriendListAdapter
import com.evnovik.im.adapter.MemberHorizontalAdapter
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.listener.OnUpdateFriendListener
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.SelectLinearLayout
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.CreateGroupModel
import com.evnovik.im.core.model.MyMemberBean
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.MessageHelper
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import org.litepal.crud.DataSupport
import java.util.UUID

/**
 * 选择联系人列表，创建群的入口，选择联系人加入群的入口
 * **/
class ChooseLinkmanActivity : BaseToolbarActivity() {
    // 用于创建群
    var friend: FriendInfo? = null
    /**
     * Adapter for the full indexed friend list; the search toolbar narrows it through its filter.
     */
    private var addMemberAdapter: CryptoFriendListAdapter? = null
    /**
     * Sent in CreateGroupModel and raises the subtitle cap from /500 to /1000.
     */
    private var isThousands: Boolean = false
    /**
     * Reassigned on the background thread in loadData and only handed to the adapter inside
     * runOnUiThread.
     */
    private var mList: List<FriendInfo> = mutableListOf()
    /**
     * Ids of the selected friends in selection order. Its size sets the Complete button's text and
     * enabled state, and it is sent both as the member id list and as the "user_ids" extra.
     */
    private val checkList = arrayListOf<String>()
    /**
     * Keyed by friend_id, so a friend appears at most once; the values become the member list sent
     * to the server.
     */
    private val members = hashMapOf<String, MyMemberBean>()
    private var memberHorizontalAdapter: MemberHorizontalAdapter? = null
    /**
     * removeItem uses indexes in this list for notifyItemRemoved on memberHorizontalAdapter, so
     * its order must match the strip's items.
     */
    private val horizontalList: MutableList<FriendInfo> = mutableListOf()
    private var userInfo: UserInfo? = null
    /**
     * Lazy because the view only exists after setContentView has run in onCreate.
     */
    private val selectRecyclerView by lazy {
        findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView)
    }

    /**
     * initData looks up views, so this must run after the layout has been set.
     */
    override fun initView() {
        // Only the start overload that takes a FriendInfo puts this extra; the containsKey check
        // keeps the cast from running when it is absent.
        if (intent.extras?.containsKey(FRIEND_KEY) == true) {
            friend = intent.getSerializableExtra(FRIEND_KEY) as FriendInfo
        }
        isThousands = intent.getBooleanExtra(IS_THOUSANDS_KEY, false)
        setTitle(getString(R.string.create_group))
        // Stays disabled until the first friend is selected; select and removeChecked switch it
        // back and forth.
        setRightButtonClickEnable(false)
        setRightText(getString(R.string.Complete))
        textRightView?.setOnClickListener {
            // Only 1 to 49 selections reach the server. For example, 49 picks call
            // createGroupToServer, while 50 picks only show a toast built with 50.
            if (checkList.size == 0)
                return@setOnClickListener
            if (checkList.size < 50) {
                createGroupToServer()
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.create_group_more, 50))
            }
        }
        userInfo = AppSharePre.getPersonalInfo()
        initData()
    }

    /**
     * The creator is described by a separate MyMemberBean built from userInfo, which must be
     * non-null here. The picked friends come from members and checkList.
     */
    private fun createGroupToServer() {
        showLoadingPromptView()
        val bean = MyMemberBean()
        bean.userId = userInfo!!.id
        bean.avatar = userInfo!!.avatar
        bean.name = userInfo!!.name
        // For example, with one friend picked the loading view is dismissed, a toast is shown and
        // no request is sent. The button stays enabled.
        if (members.size < 2) {
            dismissPromptView()
            ToastUtils.getInstance().shortToast(getString(R.string.please_select_least_two_friends))
            return
        }
        // Blocks a second create request while one is pending. onFailure or a missing room id
        // re-enables it.
        textRightView?.isEnabled = false
        // The map values are copied into a list here. That list is sent to the server and later
        // matched against the ids the server returns.
        val memberList = ArrayList(members.values)
        // The group name is the creator's name followed by a localized suffix.
        val groupName = "${userInfo!!.name}${getString(R.string.group_name)}"
        GroupInterface.createGroup(
            CreateGroupModel(
                groupName,
                checkList,
                bean,
                memberList,
                false,
                isThousands
            ),
            object : BaseRequestCallback<GroupInfo>() {
                override fun onSuccess(groupInfo: GroupInfo) {
                    // A response without a room id is handled like a failure, so the user can
                    // press Complete again.
                    if (groupInfo.roomId.isNullOrEmpty()) {
                        dismissPromptView()
                        ToastUtils.getInstance()
                            .shortToast(getString(R.string.server_exception_room_null))
                        textRightView?.isEnabled = true
                        return
                    }
                    // The stored flag comes from the server's response, not from the local
                    // isThousands field.
                    SharedPreferencesHelper.putBoolean(
                        this@ChooseLinkmanActivity,
                        "isThousands",
                        groupInfo.isThousandsFlag
                    )
                    // The group is stored locally before the notice that refers to its roomId is
                    // recorded.
                    groupInfo.replaceSave()
                    // Builds a local, unencrypted "system" notice of type "create" with a fresh
                    // UUID as its id.
                    val message = ChatMessage()
                    message.messageId = UUID.randomUUID().toString()
                    message.timestamp = System.currentTimeMillis()
                    message.roomid = groupInfo.roomId
                    message.type = "system"
                    message.sender = userInfo?.id
                    message.operType = "create"
                    message.isCryptoMessage = 0
                    // Members are matched against the userIds the server returned, and the notice
                    // text is built from that result.
                    val filterMember =
                        ChatHelper.getFilterMember(memberList, groupInfo.userIds)
                    message.content = ChatHelper.getContentStr(
                        userInfo!!.name,
                        filterMember,
                        userInfo!!
                    )
                    if (!message.messageId.isNullOrEmpty()) {
                        // Keyed on messageid, this inserts the row or replaces one with the same
                        // id.
                        message.saveOrUpdate("messageid=?", message.messageId)
                    }
                    MessageHelper.receiveNewsMessage(message, true)
                    dismissPromptView()
                    val intent = Intent(this@ChooseLinkmanActivity, GroupChatActivity::class.java)
                    intent.putExtra("groupInfoList", groupInfo)
                    intent.putExtra("group_create", true)
                    intent.putStringArrayListExtra("user_ids", checkList)
                    startActivity(intent)
                    // Which screens close depends on whether a friend was passed in through the
                    // intent.
                    if (friend == null) {
                        finish()
                    } else {
                        MyApplication.closeActivityExceptMain()
                    }
                }

                // Shows the server's message and re-enables Complete so the request can be
                // retried.
                override fun onFailure(integer: Int?, s: String?) {
                    ToastUtils.getInstance().shortToast(s)
                    dismissPromptView()
                    textRightView?.isEnabled = true
                }
            })
    }

    /**
     * The strip is shown only while it holds at least one friend; the subtitle count is refreshed
     * each time.
     */
    private fun horizontalVisibility() {
        val count = memberHorizontalAdapter?.itemCount ?: 0
        findViewById<SelectLinearLayout>(R.id.selectLayout)?.also {
            if (count > 0) {
                it.display(true)
            } else {
                it.display(false)
            }
        }
        setSubTitle()
    }

    private fun initData() {
        addMemberAdapter = CryptoFriendListAdapter()
        findViewById<IndexableLayout>(R.id.indexLayout).apply {
            layoutManager = LinearLayoutManager(context)
            setCompareMode(IndexableLayout.MODE_NONE)
            showAllLetter(false)
            setOverlayStyle_MaterialDesign(Theme.getThemeColor())
            setAdapter(addMemberAdapter)
        }
        val horizontalLinearLayout = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        memberHorizontalAdapter = MemberHorizontalAdapter(this)
        selectRecyclerView.layoutManager = horizontalLinearLayout
        selectRecyclerView.itemAnimator = ScaleInAnimator()
        selectRecyclerView.adapter = memberHorizontalAdapter
        memberHorizontalAdapter?.setData(horizontalList)
        loadData(horizontalLinearLayout)
        addMemberAdapter?.apply {
            // The adapter reports a toggled friend, and select flips that friend in checkList,
            // members and the strip.
            setOnUpdateCountListener(object : OnUpdateFriendListener {
                override fun onUpdateCount(frindInfo: FriendInfo) {
                    select(frindInfo, horizontalLinearLayout)
                }
            })
            // Row taps go through FriendCheckClickListener, which keeps the passed-in friend
            // checked.
            setOnItemContentClickListener(
                FriendCheckClickListener(
                    this,
                    this@ChooseLinkmanActivity,
                    horizontalLinearLayout
                )
            )
        }

        // Tapping a chip in the strip deselects that friend everywhere. A chip for the passed-in
        // friend only refreshes visibility and stays selected.
        memberHorizontalAdapter?.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(view: View?, position: Int) {
                val friendInfo = horizontalList[position]
                val friend_id = friendInfo.friend_id
                val f = friend
                if (f != null) {
                    if (f.friend_id == friend_id) {
                        horizontalVisibility()
                        return
                    }
                }
                // Only friends still in checkList are changed: the matching list row is unchecked,
                // and the chip and member entry are removed.
                if (checkList.contains(friend_id)) {
                    removeChecked(friend_id)
                    val indexOf = addMemberAdapter?.items?.indexOf(friendInfo)
                    if (indexOf == null || indexOf != -1) {
                        addMemberAdapter?.removeCheck(indexOf!!)
                    }
                    removeItem(friendInfo)
                    removeMyMemberItem(friend_id)
                }
                horizontalVisibility()
            }
        })
        setSubTitle()
    }

    /**
     * Search text is passed to the list adapter's filter; submitting and closing the search do
     * nothing.
     */
    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String?) {
                addMemberAdapter?.filter?.filter(text)
            }

            override fun onQueryTextSubmit(search_query: String?) {

            }

            override fun onSearchClosed() {
            }
        })
    }

    /**
     * Loads friends that are neither deleted nor blacklisted (the flags are compared as the string
     * "false"), sorts them and drops entries with an empty uid. It flips the passed-in friend's
     * isSelect, then hands the list to the adapter on the UI thread.
     */
    private fun loadData(horizontalLinearLayout: LinearLayoutManager) {
        showLoadingPromptView()
        doAsync {
            mList = DataSupport.where("delflag=? and blacklistFlag=?", "false", "false")
                .find(FriendInfo::class.java)
            // 数据排序
            mList = DataHelper.sortByFriends(mList)
            mList = Stream.of(mList).filter(UidNonEmptyPredicate).toList()
            // 切换传入好友的选中状态
            if (friend != null) {
                // The passed-in friend is matched by friend_id, not by object identity.
                mList.firstOrNull { it.friend_id == friend?.friend_id }?.apply {
                    isSelect = !isSelect
                }
            }
            runOnUiThread {
                dismissPromptView()
                addMemberAdapter?.suggestList = mList
                addMemberAdapter?.setDatas(mList)
                addMemberAdapter?.notifyDataSetChanged()
                // The passed-in friend goes into checkList, members and the strip only after the
                // list is shown.
                friend?.apply {
                    select(this, horizontalLinearLayout)
                }
            }
        }
    }

    /**
     * The position is looked up first because notifyItemRemoved needs the index the item had.
     */
    private fun removeItem(friendInfo: FriendInfo) {
        val indexOf = horizontalList.indexOf(friendInfo)
        if (indexOf != -1) {
            horizontalList.removeAt(indexOf)
            memberHorizontalAdapter?.notifyItemRemoved(indexOf)
        }
    }

    private fun removeMyMemberItem(friend_id: String) {
        if (members.containsKey(friend_id)) {
            members.remove(friend_id)
        }
    }

    /**
     * Toggles one friend. For example, with checkList [a, b], selecting b removes it, and then
     * selecting c gives [a, c] and the label "Complete(2)". The strip scrolls to the newly added
     * last chip.
     */
    private fun select(friendInfo: FriendInfo, horizontalLinearLayout: LinearLayoutManager) {
        val friend_id = friendInfo.friend_id
        if (checkList.contains(friend_id)) {
            removeChecked(friend_id)
            removeItem(friendInfo)
            removeMyMemberItem(friend_id)
        } else {
            checkList.add(friend_id)
            val bean = MyMemberBean()
            bean.name = friendInfo.name
            bean.avatar = friendInfo.avatar
            bean.userId = friendInfo.friend_id
            members[friend_id] = bean
            setRightButtonClickEnable(true)
            setRightText("${getString(R.string.Complete)}(${checkList.size})")
            memberHorizontalAdapter?.addMoreData(friendInfo)
            // The fallback of 1 keeps the scroll target at 0 rather than -1 when the adapter is
            // null.
            horizontalLinearLayout.scrollToPosition((memberHorizontalAdapter?.itemCount ?: 1) - 1)
        }
        horizontalVisibility()
    }

    private fun setRightText(string: String) {
        setRightButtonText(string)
    }

    private fun setSubTitle() {
        // For example, three chips with isThousands false give the subtitle "3/500".
        val databaseSize = if (isThousands) "/1000" else "/500"
        supportActionBar?.apply {
            subtitle = "${memberHorizontalAdapter?.itemCount}$databaseSize"
        }
    }

    /**
     * Finishes without setting a result for the caller's startActivityForResult.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_linkman)
        // Search is wired only after the layout is set, because it needs the toolbar views.
        initSearch()
    }


    companion object {
        private const val FRIEND_KEY = "is_friend"
        private const val IS_THOUSANDS_KEY = "is_thousands"

        /**
         * Plain group creation uses request code 101 and carries no preset friend.
         */
        fun start(
            context: Activity,
            isThousands: Boolean = false
        ) {
            context.startActivityForResult(Intent(
                context,
                ChooseLinkmanActivity::class.java
            ).apply {
                putExtra(IS_THOUSANDS_KEY, isThousands)
            },
                101
            )
        }

        /**
         * Request code 102 marks a launch with a preset friend, who starts selected.
         */
        fun start(context: Activity, friendInfo: FriendInfo) {
            context.startActivityForResult(Intent(
                context,
                ChooseLinkmanActivity::class.java
            ).apply {
                putExtra(IS_THOUSANDS_KEY, false)
                putExtra(FRIEND_KEY, friendInfo)
            },
                102
            )
        }
    }

    /**
     * Updates only checkList and the button; callers remove the strip item and the member entry
     * themselves. For example, removing one of two picks shows "Complete(1)", and removing the
     * last one disables the button and shows the plain text.
     */
    fun removeChecked(targetId: String) {
        checkList.remove(targetId)
        if (checkList.size > 0) {
            setRightButtonClickEnable(true)
            setRightText("${getString(R.string.Complete)}(${checkList.size})")
        } else {
            setRightButtonClickEnable(false)
            setRightText(getString(R.string.Complete))
        }
    }

}
