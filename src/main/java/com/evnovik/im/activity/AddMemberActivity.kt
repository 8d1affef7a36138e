/*
 * Lets the user pick friends to add to a group chat room and then submits the choice. Friends from
 * the local database fill a vertical list, and each pick is also shown in a horizontal strip.
 * Three structures hold the selection and must stay in step: checkList holds the ids, memberMap
 * holds the request details, and horizontalList holds the strip items. On confirm, the background
 * task sends the request, saves the returned members, and writes a system message. The screen then
 * refreshes group crypto members and finishes with result 1.
 */
package com.evnovik.im.activity

import com.evnovik.im.R
import com.evnovik.im.adapter.AddMemberAdapter
import com.evnovik.im.adapter.MemberHorizontalAdapter
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.model.AddGroupMemberModel
import com.evnovik.im.core.model.MyMemberBean
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.CryptoHelper
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.helper.SendHelper
import java.util.UUID
import kotlinx.android.synthetic.main.activity_add_member.*
import org.litepal.crud.DataSupport

class AddMemberActivity : BaseToolbarActivity() {

    private var memberAdapter: AddMemberAdapter? = null

    private var memberHorizontalAdapter: MemberHorizontalAdapter? = null

    var userInfo: UserInfo? = null
    var roomId: String? = null

    /**
     * Friends currently shown in the horizontal strip; removeItem edits this list directly and
     * then notifies the strip adapter.
     */
    private val horizontalList = ArrayList<FriendInfo>()

    /**
     * Ids of the selected friends; its size drives the button label and the limit checks.
     */
    val checkList = ArrayList<String>()

    /**
     * Count of this room's members that are not deleted, set in getFriendListFromDatabase and used
     * for the 500-member cap.
     */
    private var memberSize: Int = 0

    /**
     * Selected friends keyed by friend id; its values form the member list sent in the add
     * request.
     */
    val memberMap = HashMap<String, MyMemberBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_member)
    }


    override fun initView() {
        setRightButtonClickEnable(false)
        textRightView?.setOnClickListener {
            // At most 20 members may be added per request; for example, 21 selections shows a
            // toast and sends nothing.
            if (checkList.size > 20) {
                ToastUtils.getInstance().shortToast(getString(R.string.add_no_more_20))
                return@setOnClickListener
            }
            // Existing members plus new picks may not pass 500; for example, 490 + 11 = 501 is
            // rejected.
            if (memberSize + checkList.size > 500) {
                ToastUtils.getInstance().shortToast(getString(R.string.the_number_group_exceed))
                return@setOnClickListener
            }
            // An empty selection falls through here and does nothing.
            if (checkList.size in 1..20) {
                addGroupMember()
            }
        }
        setTitle(getString(R.string.add_group_members))
        userInfo = AppSharePre.getPersonalInfo()
        // roomId must be set before getFriendListFromDatabase, because its query filters on it.
        roomId = intent.getStringExtra("roomid")
        // initData must run first so memberAdapter exists when the friend list is loaded into it.
        initData()
        getFriendListFromDatabase()
    }

    private fun initData() {
        memberAdapter = AddMemberAdapter()
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        choose_linkman_lv_list.layoutManager = linearLayoutManager
        choose_linkman_lv_list.setHasFixedSize(true)
        choose_linkman_lv_list.adapter = memberAdapter

        val horizontalLinearLayout = LinearLayoutManager(this)
        horizontalLinearLayout.orientation = LinearLayoutManager.HORIZONTAL
        add_member_horizontal.layoutManager = horizontalLinearLayout

        memberHorizontalAdapter = MemberHorizontalAdapter(this)
        add_member_horizontal.adapter = memberHorizontalAdapter
        memberHorizontalAdapter?.setData(horizontalList)

        memberAdapter?.setOnUpdateCountListener(object : AddMemberAdapter.OnUpdateCountListener {
            override fun onUpdateCount(position: Int) {
                // Tapping a row toggles it: an id already in checkList is removed from all three
                // structures, and otherwise it is added to each.
                val friendInfo = memberAdapter?.data!![position]
                val id = friendInfo.friend_id
                if (checkList.contains(id)) {
                    removeChecked(id)
                    removeItem(friendInfo)
                    removeMyMemberItem(id)

                } else {
                    checkList.add(id)

                    val m = MyMemberBean()
                    m.name = friendInfo.name
                    m.avatar = friendInfo.avatar
                    m.userId = friendInfo.friend_id
                    memberMap.put(id, m)

                    setRightButtonClickEnable(true)
                    setRightButtonText(getString(R.string.Complete) + "(" + checkList.size + ")")

                    memberHorizontalAdapter?.addNewData(friendInfo)
                    // Scrolls the strip back to position 0 after each addition.
                    horizontalLinearLayout.scrollToPosition(0)
                }
                horizontalVisibility()
            }
        })

        memberHorizontalAdapter?.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(view: View, i: Int) {
                // i indexes horizontalList, so tapping a strip item deselects that friend in both
                // lists.
                val info = horizontalList[i]
                val id = info.friend_id
                if (checkList.contains(id)) {
                    removeChecked(id)

                    // Found by equality on FriendInfo; -1 means the friend is not in the main
                    // list, so no row check needs clearing.
                    val position = memberAdapter?.data?.indexOf(info)
                    if (position != -1) {
                        memberAdapter?.removeCheck(position!!)
                    }
                    removeItem(info)
                    removeMyMemberItem(id)
                }
                horizontalVisibility()
            }
        })
    }

    private fun horizontalVisibility() {
        // A null count leaves the visibility unchanged.
        val itemCount = memberHorizontalAdapter?.itemCount
        if (itemCount != null) {
            if (itemCount > 0) {
                add_member_horizontal.visibility = View.VISIBLE
            } else {
                add_member_horizontal.visibility = View.GONE
            }
        }
    }

    private fun removeItem(info: FriendInfo) {
        if (horizontalList.indexOf(info) != -1) {
            horizontalList.remove(info)
            memberHorizontalAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * Updates the confirm button after removing an id; for example, 3 left shows "Complete(3)",
     * and 0 disables it with the plain label.
     */
    fun removeChecked(targetId: String) {
        checkList.remove(targetId)

        if (checkList.size > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + checkList.size + ")")
        } else {
            setRightButtonClickEnable(false)
            setRightButtonText(getString(R.string.Complete))
        }
    }

    @SingleClick
    private fun addGroupMember() {
        // Disabled at once so a second tap cannot send a duplicate request; the failure branch
        // turns it back on.
        textRightView?.isEnabled = false
        showLoadingPromptView()
        doAsync {
            // Copies the map values for the request body.
            val myList = ArrayList<MyMemberBean>(memberMap.values)

            val p = AddGroupMemberModel(roomId, checkList, myList, userInfo?.name)
            val result = GroupInterface.addGroupMemberSynchronize(p)
            // A null or empty result counts as failure and leaves the screen open for a retry.
            if (result != null && result.isNotEmpty()) {
                // Runs on the background thread because it writes to the database; only exit goes
                // back to the UI thread.
                updateMemberList(result)
                runOnUiThread {
                    exit()
                }
            } else {
                runOnUiThread {
                    textRightView?.isEnabled = true
                    dismissPromptView()
                }
            }
        }
    }

    internal fun exit() {
        dismissPromptView()
        // Result code 1 tells the caller that members were added.
        setResult(1)
        finish()
    }


    private fun getFriendListFromDatabase() {
        // Missing extra defaults to false and is passed through to ChatHelper.getFriendInfo.
        val encrypt = intent.getBooleanExtra("encrypt", false)
        //获取联系人数量，不看被逻辑删除的
        val friendInfoList = FriendInfoDao.getFriends()

        // Members of this room whose delflag is the string "false"; only their count is kept, and
        // the list is passed on.
        val list = DataSupport.where("delflag=? and roomid=?", "false", roomId).find(GroupMember::class.java)
        memberSize = list.size

        // Sorts friends by upper-cased pinyin so the list order ignores letter case.
        friendInfoList?.sortWith(Comparator<FriendInfo> { o1, o2 -> o1.pinyin.toUpperCase().compareTo(o2.pinyin.toUpperCase()) })


        val memberList = ChatHelper.getFriendInfo(list, friendInfoList!!, encrypt)

        memberAdapter?.setData(memberList)
        memberAdapter?.notifyDataSetChanged()

    }

    override fun onBackPressed() {
        // Finishes without setResult, so the caller gets the default cancelled result.
        finish()
    }


    /**
     * Saves each returned member locally as a non-deleted, adminType 0 member and collects the
     * names for the invite notice.
     */
    internal fun updateMemberList(dataList: List<GroupMember>?) {
        val nameList = ArrayList<String>()
        dataList ?: return
        if (dataList.isEmpty()) {
            return
        }
        for (data in dataList) {
            val groupMember = GroupMember()
            groupMember.userId = data.userId
            groupMember.avatar = data.avatar
            groupMember.name = data.name
            groupMember.delFlag = "false"
            groupMember.roomId = data.roomId
            groupMember.adminType = 0
            nameList.add(data.name)

            groupMember.replaceSave()
        }
        // The system message records the invite in the conversation; backId is a random UUID, and
        // messageId is the current time in milliseconds.
        val toSelfBroadcastMessage = ChatMessage()
        toSelfBroadcastMessage.backId = UUID.randomUUID().toString()
        toSelfBroadcastMessage.messageId = System.currentTimeMillis().toString()
        toSelfBroadcastMessage.operType = "add"
        toSelfBroadcastMessage.type = "system"
        toSelfBroadcastMessage.sender = userInfo?.id
        toSelfBroadcastMessage.roomid = roomId
        toSelfBroadcastMessage.timestamp = System.currentTimeMillis()
        toSelfBroadcastMessage.content = ChatHelper.inviteByMyself(nameList)
        toSelfBroadcastMessage.save()
        SendHelper().notifyConversation(toSelfBroadcastMessage)
        //更新群组信息
        CryptoHelper.getCryGroupMemberSynchronize(roomId ?: return)
    }

    /**
     * Keeps memberMap in step with checkList when a friend is deselected.
     */
    private fun removeMyMemberItem(targetId: String){
        if(memberMap.size>0){
            if(memberMap.containsKey(targetId)){
                memberMap.remove(targetId)
            }
        }
    }
}
