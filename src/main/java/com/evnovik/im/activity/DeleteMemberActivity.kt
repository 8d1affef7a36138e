/*
 * Lets the user pick members of a group chat room, deletes them through a server request, then
 * mirrors the deletion in the local database. loadData fills the indexed member list from local
 * storage. Taps there go through select, which keeps checkList, nameMap and the horizontal strip
 * of picks in step. Taps on the strip undo a pick. The right toolbar button calls deleteToServer;
 * on a "200" status it stores one system message per removed name, flags the rows as deleted and
 * closes the screen with result 1.
 */
package com.evnovik.im.activity

import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response

import com.alibaba.fastjson.JSON
import com.evnovik.im.R
import com.evnovik.im.adapter.DeleteHorizontalAdapter
import com.evnovik.im.adapter.DeleteMemberAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.listener.OnUpdateGroupListener
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.SelectLinearLayout
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.model.DeleteMemberModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.helper.ChatHelper

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

import org.greenrobot.eventbus.EventBus
import org.litepal.crud.DataSupport

class DeleteMemberActivity : BaseToolbarActivity() {
    private var memberList: List<GroupMember>? = null
    /**
     * Picked members as shown in the horizontal strip; handed to the strip adapter as its data in
     * initView.
     */
    private val horizontalList = ArrayList<GroupMember>()//已选列表
    /**
     * User ids of the picked members, sent as userIds in the delete request; its size is shown on
     * the right button.
     */
    private val checkList = ArrayList<String>()//已选中列表
    /**
     * Maps each picked userId to its display name; after a successful delete, each value becomes
     * one system message.
     */
    var nameMap = HashMap<String, String>()
    private var roomId: String? = null
    private val deleteMemberAdapter: DeleteMemberAdapter by lazy { DeleteMemberAdapter() }
    /**
     * The strip lives inside selectLayout, so the lookup goes through that layout first.
     */
    private val selectRecyclerView by lazy { findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView) }
    private val memberHorizontalAdapter: DeleteHorizontalAdapter by lazy { DeleteHorizontalAdapter(this@DeleteMemberActivity) }
    private val userInfo by lazy { AppSharePre.getPersonalInfo() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_linkman)
    }

    override fun initView() {
        // The button stays disabled until select adds the first pick.
        setRightButtonClickEnable(false)
        setTitle(getString(R.string.delete_member))
        getTextRightView()?.setOnClickListener {
            deleteToServer()
        }
        // The room id used by the member query, the request body and the conversation update.
        roomId = intent.getStringExtra("roomid")

        //定位
        val indexLayout = findViewById<IndexableLayout>(R.id.indexLayout)
        indexLayout.layoutManager = LinearLayoutManager(indexLayout.context)
        indexLayout.setCompareMode(IndexableLayout.MODE_NONE)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
        indexLayout.adapter = deleteMemberAdapter

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        selectRecyclerView.layoutManager = linearLayoutManager
        selectRecyclerView.itemAnimator = ScaleInAnimator()
        selectRecyclerView.adapter = memberHorizontalAdapter
        memberHorizontalAdapter.data = horizontalList

        //成员单击监听
        deleteMemberAdapter.setOnUpdateCountListener(object : OnUpdateGroupListener {
            override fun onUpdateCount(groupMember: GroupMember) {
                select(groupMember, linearLayoutManager)
            }
        })
        deleteMemberAdapter.setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<GroupMember> {
            override fun onItemClick(v: View?, originalPosition: Int, currentPosition: Int, member: GroupMember) {
                // The row's checkbox is passed with the member to the adapter's sendEvent.
                val cb = v!!.findViewById(com.rendara.bluebean.R.id.cbToggle) as CheckBox?
                deleteMemberAdapter.sendEvent(cb!!, member)
            }
        })
        //横向栏点击监听
        memberHorizontalAdapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(view: View, position: Int) {
                val member = (memberHorizontalAdapter.getData()[position] as GroupMember)
                val targetId = member.userId
                // Only a member that is still picked is removed; otherwise only the strip
                // visibility is refreshed.
                if (itemIsChecked(targetId)) {
                    removeChecked(targetId)
                    //移除列表
                    val items = deleteMemberAdapter.getItems()
                    // Finds the same member in the main list so its checked state can be cleared
                    // there through removeCheck.
                    val removePosition = items?.indexOf(member)
                    if (removePosition != -1) {
                        deleteMemberAdapter.removeCheck(removePosition!!)
                    }
                    memberHorizontalAdapter.removeItem(member)
                    if (nameMap.containsKey(member.userId)) {
                        nameMap.remove(member.userId)
                    }
                }
                horizontalVisibility()
            }
        })
        loadData()
    }

    private fun deleteToServer() {
        // Disabled while the request is in flight so it cannot be sent twice; both callbacks
        // enable it again.
        getTextRightView()?.isEnabled = false
        var model = DeleteMemberModel()
        model.roomId = roomId
        model.userIds = checkList
        model.operInfo = userInfo?.name

        showLoadingPromptView()
        // Sends a PUT whose JSON body is the model, authorized with the current user's token.
        OkGo.put<String>("https://api.example/group_netty/delGroupMember")
                .headers("Authorization", userInfo!!.getToken())
                .upJson(JSON.toJSONString(model))
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>) {
                        getTextRightView()?.isEnabled = true
                        var resultJsonObject = JSON.parseObject(response.body())
                        var status = resultJsonObject.getString("status")
                        var msg = resultJsonObject.getString("message")
                        // The status is compared as a string; on any other value the server
                        // message is shown as a toast and the picks remain.
                        if (status == "200") {
                            // These run before onBackPressed finishes the screen, because they
                            // read nameMap and the strip adapter data.
                            saveDeleteMessage()
                            saveDataToDataBase()
                            dismissPromptView()
                            onBackPressed()
                        } else {
                            dismissPromptView()
                            ToastUtils.getInstance().shortToast(msg)
                        }
                    }

                    override fun onError(response: Response<String>) {
                        getTextRightView()?.isEnabled = true
                        dismissPromptView()
                    }
                })
    }

    /**
     * For each member in the strip, loads the matching local row by userid and roomId, sets
     * delFlag to "true" and saves it. loadData only queries delFlag "false", so these members no
     * longer appear.
     */
    private fun saveDataToDataBase() {
        for (i in memberHorizontalAdapter.data.indices) {
            val member = DataSupport.where("userid=? and roomId=?", (memberHorizontalAdapter.data[i] as GroupMember).userId, (memberHorizontalAdapter.data[i] as GroupMember).roomId).findFirst(GroupMember::class.java)
            member.delFlag = "true"
            member.saveOrUpdate("userid=? and roomId=?", (memberHorizontalAdapter.data[i] as GroupMember).userId, (memberHorizontalAdapter.data[i] as GroupMember).roomId)
        }
    }

    private fun loadData() {
        // The database query and sort run off the main thread; the adapter is only updated inside
        // runOnUiThread.
        doAsync(
                task = {
                    val result = DataSupport.where("roomId=? and userId!=? and delFlag=?", roomId, userInfo.id, "false").find(GroupMember::class.java)
                    memberList = DataHelper.sortByGroupMembers(result)

                    runOnUiThread {
                        deleteMemberAdapter.suggestList = memberList
                        deleteMemberAdapter.setDatas(memberList)
                        deleteMemberAdapter.notifyDataSetChanged()
                    }
                }
        )
    }

    /**
     * Toggles a member. Example: with nothing picked, tapping A gives checkList [A], enables the
     * button with "Complete(1)" and scrolls the strip to A. Tapping A again removes it from
     * checkList, the strip and nameMap, and resets the button to plain "Complete" and disabled.
     */
    private fun select(member: GroupMember, manager: LinearLayoutManager) {
        val targetId = member.userId
        if (itemIsChecked(targetId)) {
            removeChecked(member.userId)
            removeItem(member.userId)
            // Equivalent to nameMap containing the userId.
            if (!(nameMap.size <= 0 || !nameMap.containsKey(member.userId))) {
                nameMap.remove(member.userId)
            }
        } else {
            checkList.add(member.userId)
            nameMap.put(member.userId, member.name)
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + checkList.size + ")")
            memberHorizontalAdapter.addMoreData(member)
            // Scrolls to the newest item, which is the one just added.
            manager.scrollToPosition(memberHorizontalAdapter.itemCount - 1)
        }
        horizontalVisibility()
    }

    /**
     * Shows the strip when it has at least one item and hides it when it is empty.
     */
    fun horizontalVisibility() {
        findViewById<SelectLinearLayout>(R.id.selectLayout)?.apply {
            if (memberHorizontalAdapter.itemCount > 0) {
                display(true)
            } else {
                display(false)
            }
        }
    }

    override fun onBackPressed() {
        // Result 1 is set whether or not anything was deleted, including when the user leaves
        // without deleting.
        setResult(1)
        finish()
    }

    /**
     * Linear scan of checkList; returns false at once when nothing is picked.
     */
    fun itemIsChecked(targetId: String): Boolean {
        var isIncl = false
        if (checkList.size == 0) {
            return false
        }
        for (i in checkList.indices) {
            if (checkList[i] == targetId) {
                isIncl = true
                break
            }
        }
        return isIncl
    }

    /**
     * Keeps the last matching index. Callers check itemIsChecked first, because removeAt(-1) would
     * throw. Afterwards it updates the button's count and enabled state to match the remaining
     * picks.
     */
    fun removeChecked(targetId: String) {
        var targetIndex = -1
        for (i in checkList.indices) {
            if (checkList[i] == targetId) {
                targetIndex = i
            }
        }
        checkList.removeAt(targetIndex)
        if (checkList.size > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + checkList.size + ")")
        } else {
            setRightButtonClickEnable(false)
            setRightButtonText(getString(R.string.Complete))
        }
    }

    /**
     * Removes the member with this userId from the strip's data, if it is present, and refreshes
     * the whole strip.
     */
    fun removeItem(targetId: String) {
        var targetIndex = -1
        for (i in memberHorizontalAdapter.data.indices) {
            val groupMember1 = memberHorizontalAdapter.data[i] as GroupMember

            if (groupMember1.userId == targetId) {
                targetIndex = i
            }
        }
        if (targetIndex != -1) {
            memberHorizontalAdapter.data.removeAt(targetIndex)
        }
        memberHorizontalAdapter.notifyDataSetChanged()
    }

    //保存、显示记录
    fun saveDeleteMessage() {
        // Copies the names so the loop does not read the map directly. Each name yields a separate
        // stored system message with a fresh random id and the current time, in the map's
        // iteration order.
        val values = ArrayList(nameMap.values)
        for (name in values) {
            val localMessage = ChatMessage()
            localMessage.messageId = UUID.randomUUID().toString()
            localMessage.timestamp = System.currentTimeMillis()
            localMessage.roomid = roomId
            localMessage.type = "system"
            localMessage.sender = userInfo?.id
            localMessage.operType = "delete"
            localMessage.content = ChatHelper.getDeleteMemberStr(name, userInfo?.id, userInfo)
            // Saved with messageid as the key, then posted so the group chat screen can show it.
            localMessage.saveOrUpdate("messageid=?", localMessage.messageId)
            //发送消息到会话页面更新
            EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateMessage", localMessage))
        }
        // After all messages are posted, the room's conversation entry is refreshed once, provided
        // a room id was supplied.
        roomId?.let { EventBusUtils.updateConversation(it) }
    }
}
