/*
 * Lets the user pick friends from an indexed, searchable contact list and create a group chat with
 * them. Friends are read from the local database off the main thread and shown in an indexable
 * list. Ticking a row goes through select, which keeps three collections in step: checkList of
 * ids, the members map of beans and the horizontal strip of chosen friends. Tapping a chip in the
 * strip undoes a selection and also unticks the row in the main list. Complete sends the selection
 * to GroupInterface.createGroup; on success the group and a creation system message are stored
 * locally, then GroupChatActivity opens and this screen finishes.
 */
package com.rendara.bluebean

import adapter.CryptoFriendListAdapter
import adapter.MemberHorizontalAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseRecyclerViewAdapter
import base.BaseToolbarActivity
import com.annimon.stream.Stream
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.listener.OnUpdateFriendListener
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.common.widget.SelectLinearLayout
import com.rendara.aillo.common.widget.index.IndexableAdapter
import com.rendara.aillo.common.widget.index.IndexableLayout
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.CreateGroupModel
import com.rendara.aillo.core.model.MyMemberBean
import com.rendara.aillo.core.model.UserInfo
import helper.ChatHelper
import helper.DataHelper
import helper.GroupInterface
import helper.MessageHelper
import java.io.Serializable
import java.util.UUID
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import org.litepal.crud.DataSupport

class ChooseLinkmanActivity : BaseToolbarActivity() {

    var addMemberAdapter: CryptoFriendListAdapter? = null
    private var memberHorizontalAdapter: MemberHorizontalAdapter? = null
    private var userInfo: UserInfo? = null
    /**
     * Friend list shown in the index list, replaced wholesale by the background query in loadData.
     */
    var mList: List<FriendInfo> = ArrayList()
    /**
     * Ids of selected friends in selection order; select checks contains before adding, so each id
     * appears once. Sent as the group's member ids and passed on to GroupChatActivity.
     */
    private val checkList = ArrayList<String>()
    /**
     * Selected friends keyed by friend_id, filled in select and turned into the member list of the
     * create request; an entry is dropped whenever its id leaves checkList.
     */
    private val members = HashMap<String, MyMemberBean>()
    /**
     * Backing list given to the strip adapter through setData; removeItem deletes from it directly
     * and notifies the adapter by position.
     */
    private val horizontalList: ArrayList<FriendInfo> = arrayListOf()
    /**
     * Resolved on first use, so it must not be read before setContentView has run.
     */
    private val selectRecyclerView: RecyclerView by lazy {
        findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView)
    }

    override fun initView() {
        //设置toolbar标题
        setTitle(getString(R.string.create_group))
        //设置右侧按钮默认不可点击
        setRightButtonClickEnable(false)
        //设置右侧文字
        setRightText(getString(R.string.Complete))
        // Complete does nothing with no selection, starts creation with 1 to 19 ids, and only
        // shows a toast at 20 or more; createGroupToServer also needs at least two members, so a
        // group takes 2 to 19 friends.
        getTextRightView()?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (checkList.size == 0) return
                if (checkList.size < 20) {
                    createGroupToServer()
                }else{
                    ToastUtils.getInstance().shortToast(getString(R.string.create_group_more))
                }

            }
        })
        // Read later by createGroupToServer as the group's master, the source of the group name
        // and the sender of the creation message.
        userInfo = AppSharePre.getPersonalInfo()

        initData()
    }

    private fun initData() {
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        addMemberAdapter = CryptoFriendListAdapter()
        findViewById<IndexableLayout>(R.id.indexLayout).apply {
            layoutManager = LinearLayoutManager(context)//设置RecyclerView
            setCompareMode(2)//设置比较模式

            showAllLetter(false)//设置是否显示所有的字母
            setOverlayStyle_MaterialDesign(Theme.themeColor)//设置MaterialDesign样式
            setAdapter(addMemberAdapter)//设置适配器
        }

        val horizontalLinearLayout = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        memberHorizontalAdapter = MemberHorizontalAdapter(this)
        selectRecyclerView.apply {
            layoutManager = horizontalLinearLayout
            itemAnimator = ScaleInAnimator()
            adapter = memberHorizontalAdapter
        }
        // The strip starts empty, so the selection layout stays hidden until the first pick.
        memberHorizontalAdapter?.setData(horizontalList)

        loadData()

        addMemberAdapter?.run {
            //设置联系人点击监听
            setOnUpdateCountListener(object : OnUpdateFriendListener {
                // Tick changes reported by the adapter toggle the friend through select.
                override fun onUpdateCount(frindInfo: FriendInfo) {
                    select(frindInfo, horizontalLinearLayout)
                }
            })

            //设置条目点击监听
            setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<FriendInfo> {
                // A tap on the row body is handed to the adapter's sendEvent together with that
                // row's cbToggle CheckBox.
                override fun onItemClick(view: View, originalPosition: Int, currentPosition: Int, entity: FriendInfo) {
                    sendEvent((view.findViewById<View>(R.id.cbToggle) as CheckBox), entity)
                }
            })
        }

        //设置点击监听
        memberHorizontalAdapter?.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            // A chip tap deselects that friend everywhere: id, main-list tick, strip entry and
            // member bean.
            override fun onClicked(view: View?, position: Int) {
                val info = horizontalList.get(position)
                val targetId = info.friend_id
                if (checkList.contains(targetId)) {
                    this@ChooseLinkmanActivity.removeChecked(targetId)
                    val indexOf = addMemberAdapter?.items?.indexOf(info)
                    if (indexOf == null || indexOf != -1) {
                        addMemberAdapter?.removeCheck(indexOf!!)
                    }
                    removeItem(info)

                    removeMyMemberItem(targetId!!)
                }
                horizontalVisibility()
            }
        })
    }

    /**
     * An id already in checkList is removed from all three collections; otherwise it is added to
     * checkList and members, pushed to the strip, and the strip scrolled to position 0. The button
     * label then shows the count, e.g. picking a third friend gives Complete(3).
     */
    private fun select(item: FriendInfo, horizontalLinearLayout: LinearLayoutManager) {
        val targetId = item.friend_id
        if (checkList.contains(targetId)) {
            this@ChooseLinkmanActivity.removeChecked(targetId)
            removeItem(item)
            removeMyMemberItem(targetId!!)
        } else {
            checkList.add(targetId)
            val bean: MyMemberBean = MyMemberBean()
            bean.setName(item.name)
            bean.setAvatar(item.avatar)
            bean.setUserId(item.friend_id)
            members[targetId!!] = bean
            setRightButtonClickEnable(true)
            setRightText(getString(R.string.Complete) + "(" + checkList.size + ")")
            memberHorizontalAdapter?.addNewData(item)
            horizontalLinearLayout.scrollToPosition(0)
        }
        horizontalVisibility()
    }

    private fun loadData() {

        // The prompt is dismissed only inside the UI-thread runnable below, after the adapter has
        // its data.
        showLoadingPromptView()
        //异步查询数据库。获取好友列表信息
        doAsync {
            // Loads only rows whose delflag and blacklistFlag are both stored as false; after
            // sorting, friends with a null or empty uid are dropped.
            mList = DataSupport.where("delflag=? and blacklistFlag=?", "false", "false").find(FriendInfo::class.java)
            mList = DataHelper.sortByFriends(mList)
            mList = Stream.of(mList).filter { item -> !item.uid.isNullOrEmpty() }.toList()
            //在主线程更新UI.
            runOnUiThread(object : Runnable {
                override fun run() {
                    dismissPromptView()
                    // The adapter gets the same list as both suggestList and datas, then redraws
                    // in full.
                    addMemberAdapter?.suggestList = mList
                    addMemberAdapter?.datas = mList
                    addMemberAdapter?.notifyDataSetChanged()
                }
            })
        }
    }

    /**
     * Shows the selection layout only while the strip adapter has items; a null adapter counts as
     * zero.
     */
    private fun horizontalVisibility() {
        val selectHorizontal = findViewById<SelectLinearLayout>(R.id.selectLayout)
        var count = (memberHorizontalAdapter?.itemCount ?: 0);
        if (selectHorizontal != null) {
            if (count > 0) {
                selectHorizontal.display(true)
            } else {
                selectHorizontal.display(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_linkman)
        initSearch()
    }

    /**
     * With ids left the button stays enabled and shows the count, e.g. Complete(2); when the list
     * empties it is disabled and reverts to plain Complete.
     */
    fun removeChecked(targetId: String) {
        checkList.remove(targetId)
        if (checkList.size > 0) {
            setRightButtonClickEnable(true)
            setRightText(getString(R.string.Complete) + "(" + checkList.size + ")")
        } else {
            setRightButtonClickEnable(false)
            setRightText(getString(R.string.Complete))
        }
    }

    /**
     * The creator is sent separately as master; members holds only chosen friends, so fewer than
     * two aborts before any request is made.
     */
    private fun createGroupToServer() {
        showLoadingPromptView()
        val master: MyMemberBean = MyMemberBean()
        master.setUserId(userInfo!!.id)
        master.setAvatar(userInfo!!.avatar)
        master.setName(userInfo!!.name)

        if (members.size < 2) {
            dismissPromptView()
            ToastUtils.getInstance().shortToast(getString(R.string.please_select_least_two_friends))
            return
        }

        //设置右侧按钮不可点击
        getTextRightView()?.setEnabled(false)
        // The same member list is later matched against the server's userIds to build the creation
        // message.
        val memberList = ArrayList(members.values)
        //创建群接口调用
        GroupInterface.createGroup(CreateGroupModel((userInfo!!.name + getString(R.string.group_name)), checkList, master, memberList, false), object : BaseRequestCallback<GroupInfo>() {

            // An empty roomId counts as failure: nothing is saved and the button is enabled again
            // for a retry.
            override fun onSuccess(groupInfo: GroupInfo) {

                if (groupInfo.roomId.isNullOrEmpty()) {
                    dismissPromptView()
                    ToastUtils.getInstance().shortToast(getString(R.string.server_exception_room_null))
                    getTextRightView()?.setEnabled(true)
                    return
                }
                saveGroupInfoToDatabase(groupInfo)
                //构造一条创群成功的系统消息，并且插入本地数据库(在创建完群后，创建群接口成功之后，手动插入一条消息)
                val systemInfo: ChatMessage = ChatMessage()
                // A random UUID as messageId means saveOrUpdate on messageid inserts a new row
                // rather than overwriting one.
                systemInfo.messageId=UUID.randomUUID().toString()
                systemInfo.timestamp = (System.currentTimeMillis());
                systemInfo.roomid = (groupInfo.roomId)
                systemInfo.type = ("system")
                systemInfo.sender = (userInfo!!.id)
                systemInfo.operType = ("create")
                systemInfo.setIsCryptoMessage(0)
                // The message text is built by ChatHelper from the creator's name and the members
                // filtered against groupInfo.userIds.
                val filterMember: List<MyMemberBean> = ChatHelper.getFilterMember(memberList, groupInfo.userIds)
                systemInfo.content = (ChatHelper.getContentStr(userInfo!!.name, filterMember, userInfo!!))

                if (!systemInfo.messageId.isNullOrEmpty()) {
                    systemInfo.saveOrUpdate("messageid=?", systemInfo.messageId)
                }
                // Hands the stored message to MessageHelper so it reaches the message flow before
                // the chat screen opens.
                MessageHelper.receiveNewsMessage(systemInfo, true)
                dismissPromptView()
                //将群信息传递给群聊页面
                val intent: Intent = Intent(this@ChooseLinkmanActivity, GroupChatActivity::class.java)
                // GroupChatActivity receives the group, a flag marking it as newly created, and
                // the selected ids.
                intent.putExtra("groupInfoList", groupInfo as Serializable)
                intent.putExtra("group_create", true)
                intent.putStringArrayListExtra("user_ids", checkList)
                startActivity(intent)
                finish()
            }

            // Any failure shows the server message and re-enables Complete so the user can try
            // again.
            override fun onFailure(code: Int?, message: String?) {
                ToastUtils.getInstance().shortToast(message)
                dismissPromptView()
                getTextRightView()?.setEnabled(true)
            }
        })
    }

    /**
     * Copies only name, roomId, creator and owner into a fresh GroupInfo, then saveOrUpdate on
     * roomid updates a matching row or inserts a new one; an empty roomId skips the write.
     */
    fun saveGroupInfoToDatabase(groupInfo: GroupInfo) {
        val info: GroupInfo = GroupInfo()
        info.setName(groupInfo.name)
        info.setRoomId(groupInfo.roomId)
        info.setCreator(groupInfo.creator)
        info.setOwner(groupInfo.owner)

        if (!groupInfo.roomId.isNullOrEmpty()) {
            info.saveOrUpdate("roomid=?", groupInfo.roomId)
        }
    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchClosed() {
            }

            override fun onSearchTextChange(text: String?) {
                // Every change of search text re-filters the friend adapter.
                addMemberAdapter?.filter?.filter(text)
            }

            override fun onQueryTextSubmit(text: String?) {
            }
        })
    }

    private fun setRightText(content: String) {
        setRightButtonText(content)
    }

    companion object {
        /**
         * Opens this screen from any Activity with no extras.
         */
        fun start(context: Activity) {
            val intent = Intent(context, ChooseLinkmanActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Back simply closes the screen, discarding the current selection.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Used with removeChecked so members never keeps an id that checkList has dropped.
     */
    private fun removeMyMemberItem(targetId: String) {
        if (members.containsKey(targetId)) {
            members.remove(targetId)
        }
    }

    /**
     * Matches by equals; when the friend is not in the strip, nothing changes.
     */
    private fun removeItem(info: FriendInfo) {
        val indexOf = horizontalList.indexOf(info)
        if (indexOf != -1) {
            horizontalList.removeAt(indexOf)
            memberHorizontalAdapter?.notifyItemRemoved(indexOf);
        }
    }
}
