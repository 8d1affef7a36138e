/*
 * Lets the user pick members of one group room, other than themself, and remove them through a
 * server call. Members load from the local database on a background thread, and the vertical list
 * adapter is built lazily when the results first reach the UI thread. Tapping a row or a chip in
 * the horizontal row toggles the member in three collections that are kept in step: checkList,
 * horizontalList and nameMap. On a 200 status from the server, the activity writes one system chat
 * message per removed name, flags the members as deleted locally, then finishes with result 1.
 */
package com.rendara.bluebean

import adapter.DeleteHorizontalAdapter
import adapter.DeleteMemberAdapter
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import base.BaseRecyclerViewAdapter
import base.BaseToolbarActivity
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.widget.WrapContentLinearLayoutManager
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.model.DeleteMemberModel
import helper.ChatHelper
import helper.DataHelper
import java.util.UUID
import kotlinx.android.synthetic.main.activity_delete_member.*
import org.greenrobot.eventbus.EventBus
import org.litepal.crud.DataSupport

class DeleteMemberActivity : BaseToolbarActivity() {

    /**
     * Members shown as chips in the horizontal row, in the order they were picked;
     * saveDataToDataBase walks this list, not checkList.
     */
    var horizontalList = arrayListOf<GroupMember>()
    /**
     * User ids of the picked members, sent as userIds in the request and read by the adapter to
     * draw checked rows.
     */
    var checkList = arrayListOf<String>()
    private var roomId: String? = null
    private var memberList: List<GroupMember>? = null
    /**
     * Maps each picked user id to its display name; its values become the names in the system
     * messages.
     */
    private var nameMap = hashMapOf<String, String>()

    private val userInfo by lazy {
        AppSharePre.getPersonalInfo()
    }

    override fun initView() {

        setRightButtonClickEnable(false)
        title = getString(R.string.delete_member)

        // The right toolbar button starts disabled and only becomes clickable once at least one
        // member is picked.
        getTextRightView()?.setOnClickListener {
            deleteToServer()
        }

        // Stays null if the intent has no "roomid" extra, and the query then matches no room.
        roomId = intent.getStringExtra("roomid")

        loadData()

    }

    private fun loadData() {

        doAsync {

            // Excludes the signed-in user and members already flagged deleted, so nobody can pick
            // themself or remove someone twice.
            val gresult = DataSupport.where("roomId=? and userId!=? and delFlag=?", roomId, userInfo.id, "false").find(GroupMember::class.java)
            memberList = DataHelper.sortByGroupMembers(gresult)

            runOnUiThread {

                // Touching deleteMemberAdapter here is its first use, so the RecyclerView setup
                // inside its lazy block runs on the UI thread.
                deleteMemberAdapter.setData(memberList)
                deleteMemberAdapter.notifyDataSetChanged()
            }

        }
    }

    /**
     * Built on first access; wires the vertical list and installs the toggle used by both the
     * click and the touch listener.
     */
    private val deleteMemberAdapter by lazy {

        val layoutManager = WrapContentLinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        this.choose_linkman_lv_list.layoutManager = layoutManager
        val adapter = DeleteMemberAdapter()
        this.choose_linkman_lv_list.adapter = adapter

        adapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(v: View, position: Int) {
                // Toggle: a picked member is removed from all three collections, and an unpicked
                // one is added to all three with the button count updated. For example, picking A
                // then B gives checkList [A, B] and the label Complete(2).
                if (itemIsChecked(memberList!![position].userId)) {
                    //如果已经选中
                    removeChecked(memberList!![position].userId)

                    removeItem(memberList!![position].userId)

                    if (nameMap.size > 0) {
                        if (nameMap.containsKey(memberList!![position].userId)) {
                            nameMap.remove(memberList!![position].userId)
                        }
                    }

                } else {

                        checkList.add(memberList!![position].userId)
                    nameMap.put(memberList!![position].userId, memberList!![position].name)
                        setRightButtonClickEnable(true)
                        setRightButtonText(getString(R.string.Complete) + "(" + checkList.size + ")")

                    horizontalList.add(memberList!![position])
                    memberHorizontalAdapter.setData(horizontalList)
                    memberHorizontalAdapter.notifyDataSetChanged()
                }
                // The adapter gets the same list instance, so later edits to checkList show up on
                // the next refresh.
                adapter.checkList = checkList
                adapter.notifyDataSetChanged()

                horizontalVisibility()

            }
        })

        // Applies the same toggle as the click listener, but on the adapter's touch callback.
        adapter.myTouchListener = (object : DeleteMemberAdapter.MyTouchListener {
            override fun onTouch(position: Int) {
                if (itemIsChecked(memberList!![position].userId)) {
                    //如果已经选中
                    removeChecked(memberList!![position].userId)

                    removeItem(memberList!![position].userId)

                    if (nameMap.size > 0) {
                        if (nameMap.containsKey(memberList!![position].userId)) {
                            nameMap.remove(memberList!![position].userId)
                        }
                    }

                } else {

                        checkList.add(memberList!![position].userId)
                        nameMap.put(memberList!![position].userId, memberList!![position].name)
                        setRightButtonClickEnable(true)
                        setRightButtonText(getString(R.string.Complete) + "(" + checkList.size + ")")

                    horizontalList.add(memberList!![position])
                    memberHorizontalAdapter.setData(horizontalList)
                    memberHorizontalAdapter.notifyDataSetChanged()
                }
                adapter.checkList = checkList
                adapter.notifyDataSetChanged()

                horizontalVisibility()
            }
        })

        adapter
    }

    /**
     * Chip row of picked members; tapping a chip unpicks that member and refreshes the vertical
     * list so its check mark clears.
     */
    private val memberHorizontalAdapter by lazy {

        val layoutManager = WrapContentLinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.HORIZONTAL
        this.add_member_horizontal.layoutManager = layoutManager
        val adapter = DeleteHorizontalAdapter(this)
        adapter.setData(horizontalList)
        this.add_member_horizontal.adapter = adapter

        adapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(v: View, position: Int) {
                // Chips only exist for picked members, so this branch is the one that normally
                // runs.
                if (itemIsChecked(horizontalList[position].userId)) {
                    //如果已经选中
                    removeChecked(horizontalList[position].userId)
                    deleteMemberAdapter.checkList = checkList
                    deleteMemberAdapter.notifyDataSetChanged()

                    // Keep the id: removeItem drops this entry from horizontalList
                    val userId = horizontalList[position].userId
                    removeItem(userId)

                    if (nameMap.containsKey(userId)) {
                        nameMap.remove(userId)
                    }
                }

                horizontalVisibility()
            }

        })

        adapter
    }

    /**
     * Hides the chip row when nothing is picked. Reading itemCount also forces the lazy adapter to
     * be created on first call.
     */
    fun horizontalVisibility() {
        if (memberHorizontalAdapter.itemCount > 0) {
            add_member_horizontal.visibility = View.VISIBLE
        } else {
            add_member_horizontal.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_member)
    }

    private fun deleteToServer() {

        // Disabled for the whole request so a second tap cannot send a duplicate PUT; both
        // callbacks enable it again.
        getTextRightView()?.isEnabled = false

        var deleteMemberModel = DeleteMemberModel()
        deleteMemberModel.roomId = roomId
        deleteMemberModel.userIds = checkList
        deleteMemberModel.operInfo = userInfo?.name

        showLoadingPromptView()

        // Sends the room, the picked ids and the operator name as JSON, with the stored token in
        // the Authorization header. Throws if userInfo is null.
        OkGo.put<String>("https://api.chatapp.example/group_netty/delGroupMember").headers("Authorization", userInfo!!.token)
                .upJson(JSON.toJSONString(deleteMemberModel))
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>) {
                        getTextRightView()?.isEnabled = true
                        val jsonObject = JSONObject.parseObject(response .body())
                        val status = jsonObject.getString("status")
                        val message = jsonObject.getString("message")

                        // Local changes are only made after the server reports success, so a
                        // failed call leaves the database and chat untouched.
                        if (status == "200") {
                            saveDeleteMessage()
                            saveDataToDataBase()
                            dismissPromptView()
                            // Goes through the override below, which sets result 1 before
                            // finishing.
                            onBackPressed()
                        } else {
                            dismissPromptView()
                            ToastUtils.getInstance().shortToast(message)
                        }
                    }

                    override fun onError(response: Response<String>) {
                        getTextRightView()?.isEnabled = true
                        dismissPromptView()
                    }
                })
    }

    /**
     * Writes one system message per picked name, each with a fresh UUID as its id and the current
     * time, then posts it on EventBus so an open group chat can show it.
     */
    fun saveDeleteMessage() {

        val nameList = ArrayList(nameMap.values)

        for (name in nameList!!.iterator()) {
            val message = ChatMessage()
            message.messageId = UUID.randomUUID().toString()
            message.setTimestamp(System.currentTimeMillis())
            message.setRoomid(roomId)
            message.setType("system")
            message.setSender(userInfo?.id)
            message.setOperType("delete")
            message.setContent(ChatHelper.getDeleteMemberStr(name, userInfo?.id, userInfo))
            message.saveOrUpdate("messageid=?", message.messageId)

            EventBus.getDefault().post(com.rendara.aillo.core.model.MessageEvent("GroupChatActivity", "updateMessage", message))
        }
    }

    /**
     * Every exit, including the system back button, returns result 1 to the caller, whether or not
     * anything was deleted.
     */
    override fun onBackPressed() {
        setResult(1)
        finish()
    }

    /**
     * Marks each chip member's stored row as deleted by setting delFlag to "true", so loadData's
     * delFlag filter hides them next time. This relies on horizontalList still matching checkList.
     */
    private fun saveDataToDataBase() {
        for (i in horizontalList.indices) {
            val groupMember = DataSupport.where("userid=? and roomId=?", horizontalList[i].userId, horizontalList[i].roomId).findFirst(GroupMember::class.java)
            groupMember.delFlag = "true"
            groupMember.saveOrUpdate("userid=? and roomId=?", horizontalList[i].userId, horizontalList[i].roomId)
        }
    }

    /**
     * Linear scan of checkList; returns false at once when nothing is picked.
     */
    fun itemIsChecked(targetId: String): Boolean {
        if (checkList.size == 0) return false
        for (i in checkList.indices) {
            if (checkList[i] == targetId) {
                return true
            }
        }
        return false
    }

    /**
     * Callers only invoke this after itemIsChecked returned true, so the id is present. The button
     * text follows the new count: with 3 picked, removing one gives Complete(2), and reaching 0
     * disables the button and drops the count.
     */
    fun removeChecked(targetId: String) {
        var index = -1
        for (i in checkList.indices) {
            if (checkList[i] == targetId) {
                index = i
            }
        }
        checkList.removeAt(index)
        if (checkList.size > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + checkList.size + ")")
        } else {
            setRightButtonClickEnable(false)
            setRightButtonText(getString(R.string.Complete))
        }
    }

    /**
     * Unlike removeChecked, this ignores an id that is not present, and it always resets and
     * refreshes the chip adapter.
     */
    fun removeItem(targetId: String) {
        var index = -1
        for (i in horizontalList.indices) {
            if (horizontalList[i].userId == targetId) {
                index = i
            }
        }
        if (index != -1) {
            horizontalList.removeAt(index)
        }
        memberHorizontalAdapter.setData(horizontalList)
        memberHorizontalAdapter.notifyDataSetChanged()
    }

}
