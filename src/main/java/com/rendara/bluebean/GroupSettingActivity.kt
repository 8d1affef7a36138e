/*
 * Shows and edits the settings of one group chat, starting from the GroupInfo passed in the
 * launching intent under "groupInfoList", then refreshing it from the server and rendering the
 * member grid, name, avatar, top and mute switches and owner-only actions. Most edits call a
 * callback-based server interface. Its success handler writes the new state to the local database
 * with replaceSave, then refreshes views or posts an EventBus MessageEvent so other screens
 * update. The groupInfo field is the state every handler reads; server data and child-activity
 * results replace it, so later clicks use the newest copy. On back it returns the group and the
 * clear-record flag with result code 1 or 2.
 */
package com.rendara.bluebean

import adapter.GroupMemberAdapter
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import application.MyApplication
import base.BaseToolbarActivity
import com.alibaba.fastjson.JSON
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.ext.loadGroupAvatar
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.listener.AssertedSuccessListener
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisbandUtils
import com.rendara.aillo.common.utils.EventBusUtils
import com.rendara.aillo.common.utils.FileUtils
import com.rendara.aillo.common.utils.Formatter
import com.rendara.aillo.common.utils.LogUtils
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.database.RoomSettingRecords
import com.rendara.aillo.core.database.dao.RoomSettingHelper
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.MessageType
import com.rendara.aillo.core.model.UploadModel
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.response.FileResponse
import helper.ChatHelper
import helper.ChatInterface
import helper.DataHelper
import helper.GroupInterface
import helper.GroupMemberDao
import helper.MessageHelper
import java.io.File
import kotlinx.android.synthetic.main.activity_group_setting.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import rx_activity_result2.RxActivityResult
import utils.PicCrop
import viewmodel.DataViewModel

class GroupSettingActivity : BaseToolbarActivity() {

    /**
     * Current group snapshot. It is replaced by getGroupInfo, by the rename result (request 2) and
     * by a GroupManagerActivity result of 1, and it is saved and returned on back.
     */
    var groupInfo: GroupInfo? = null
    /**
     * Set to true when a member-changing child screen returns result 1 (requests 3 and 4), which
     * makes onBackPressed answer with result code 1 instead of 2.
     */
    private var listIsChange = false
    /**
     * Becomes true once history is cleared and is returned to the caller as the "is_clear_record"
     * extra.
     */
    private var isClearRecord = false
    private var groupMemberAdapter: GroupMemberAdapter? = null
    var rxPermissions: RxPermissions? = null

    var userInfo: UserInfo? = null

    override fun initView() {
        userInfo = AppSharePre.getPersonalInfo()
        rxPermissions = RxPermissions(this)
        // The non-null cast throws if the extra is absent, so every launcher must pass
        // "groupInfoList".
        groupInfo = intent.getSerializableExtra("groupInfoList") as GroupInfo
        // With memberCount 12 the title is the settings string followed by "(12)", while a count
        // of 0 or null leaves the bare string.
        setTitle(
            if ((groupInfo?.memberCount ?: 0) > 0) getString(R.string.group_chat_settings) + "(" + groupInfo?.memberCount + ")"
            else getString(R.string.group_chat_settings)
        )
        // This is asynchronous: the rest of initView renders from the intent copy, and the server
        // copy re-renders the avatar, title and controls when it arrives.
        getGroupInfo()
        // Five member cells per row.
        val linearLayoutManager = GridLayoutManager(this, 5)
        group_setting_rv.layoutManager = linearLayoutManager
        // Computed once from the intent copy; the adapter and the AllMemberActivity launch below
        // both reuse this value.
        val isOwner = userInfo?.id == groupInfo?.owner
        groupMemberAdapter = GroupMemberAdapter(this, groupInfo?.roomId, isOwner, groupInfo?.isEncrypt == 1)
        group_setting_rv.adapter = groupMemberAdapter
        // Local members are shown first, and the network fetch runs only when the database held
        // none for this room.
        getMemberListFromDatabase()
        if (groupMemberAdapter?.data?.size == 0) {
            getMemberList()
        }
        friend_info_tv_remark.text = groupInfo?.name
        loadAvatar()
        setGroupInfo()


        llGroupQRCode?.setOnClickListener {
            // 开放群邀请时显示群二维码
            val inviteSwitch = groupInfo?.isInviteSwitch
            // String.toBoolean is true only for "true" (case-insensitive), so the QR screen opens
            // when the switch is present and not "true", and a null value or "true" shows the tips
            // dialog instead.
            if (inviteSwitch != null && !inviteSwitch.toBoolean()) groupInfo?.let { GroupQRCodeActivity.start(this, it) }
            else {
                // 未开放群邀请
                DialogHelper.showSimpleDialog(this, getString(R.string.group_qr_code_join_tips), DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() }, false).show()
            }
        }
        friend_info_ll_remark?.setOnClickListener {
            val intent = Intent(this@GroupSettingActivity, AlertGroupNameActivity::class.java)
            intent.putExtra("groupInfoList", groupInfo)
            intent.putExtra("result", groupInfo?.name)
            // Request code 2 is handled in onActivityResult, which reads the renamed group back
            // from the result intent.
            startActivityForResult(intent, 2)
        }

        getRoomSetting()

        friend_info_ll_delete_recorder?.setOnClickListener { showClearDialog() }
        friend_info_ll_quit_group?.setOnClickListener { showQuitDialog() }
        tvDisband.setOnClickListener { showDisbandDialog() }
        group_setting_ll_more?.setOnClickListener {
            val intent = Intent(this@GroupSettingActivity, AllMemberActivity::class.java)
            intent.putExtra("roomId", groupInfo?.roomId)
            intent.putExtra("isOwner", isOwner)
            intent.putExtra("encrypt", groupInfo?.isEncrypt)
            // Request code 4 is handled in onActivityResult, where result code 1 carries the full
            // "memberList" to show.
            startActivityForResult(intent, 4)
        }

        tvReport.setOnClickListener {
            GroupComplaintActivity.start(this, groupInfo?.roomId, 1)
        }

        // 加密群组不显示聊天记录入口
        llHistory.visibility = if (groupInfo?.isEncryptGroup == 1) View.GONE else View.VISIBLE

        // Read from the local database, so it is null when the own membership row is not stored
        // yet; the label then shows empty.
        val ownMember = findGroupMember(userInfo?.id)
        val model = DataViewModel<GroupMember>()
        // Any setValue on the model rewrites the alias label, so a saved nickname shows without
        // reloading the screen.
        model.observe(this, Observer {
            tvAliasNickName.text = it?.showName
        })
        model.setValue(ownMember)
        llAliasNickName.setOnClickListener {
            // The edit screen opens prefilled with the current alias text and only a RESULT_OK
            // reply is acted on.
            RxActivityResult.on(this)
                .startIntent(EditContentActivity.initIntent(this, getString(R.string.my_alias_in_group), getString(R.string.nick_name), tvAliasNickName.text.toString()))
                .subscribe {
                    if (it.resultCode() == Activity.RESULT_OK) {
                        val nickName = EditContentActivity.getResult(it.data())
                        // An empty roomId is sent when the group has none.
                        ChatInterface.setGroupNickName(groupInfo?.roomId ?: "", nickName, object : BaseRequestCallback<String>() {
                            override fun onSuccess(t: String) {
                                // The member is looked up again after the server call, then saved
                                // with the new nickname and pushed to the model to refresh the
                                // label.
                                val ownMember1 = findGroupMember(userInfo?.id)
                                ownMember1?.nickName = nickName
                                ownMember1?.replaceSave()
                                model.setValue(ownMember1)
                            }
                        })
                    }
                }

        }

        // These listeners are wired only when the group has a roomId.
        groupInfo?.roomId?.let { roomId ->
            val selfMember = GroupMemberDao.getGroupSelfMember(roomId, AppSharePre.getId())
            tvGroupMuting.setOnClickListener {
                // An adminType of 9 opens MembersMutedOperateAllActivity, and every other value
                // opens MembersMutedOperateActivity.
                if (selfMember?.adminType == 9) groupInfo?.roomId?.let { it1 -> MembersMutedOperateAllActivity.start(this, it1) }
                else groupInfo?.roomId?.let { it1 -> MembersMutedOperateActivity.start(this, it1) }
            }
            tvManagerGroup.setOnClickListener {
                RxActivityResult.on(this)
                    .startIntent(GroupManagerActivity.initIntent(this, groupInfo))
                    .subscribe {
                        // RESULT_OK from GroupManagerActivity carries a transfer target, and
                        // result code 1 carries an updated GroupInfo.
                        when (it.resultCode()) {
                            Activity.RESULT_OK -> {
                                val transferMember = TransferGroupActivity.getResult(it.data())
                                ChatInterface.transferGroup(transferMember.roomId, transferMember.userId,
                                    object : BaseRequestCallback<GroupInfo>() {
                                        override fun onSuccess(t: GroupInfo) {
                                            // The owner is changed locally only after the server
                                            // confirms, then saved and re-rendered so setGroupInfo
                                            // hides the owner-only controls from this user.
                                            groupInfo?.owner = transferMember.userId
                                            groupInfo?.replaceSave()
                                            setGroupInfo()
                                            // GroupMemberDao.updateMemberAdminType is called with
                                            // 0 for this room before the system message is
                                            // created.
                                            GroupMemberDao.updateMemberAdminType(groupInfo?.roomId
                                                ?: "", 0)
                                            // Looked up after the owner was reassigned, so this is
                                            // the new owner's row and its name goes into the
                                            // transfer system message.
                                            val transferMember1 = findGroupMember(groupInfo?.owner)
                                            ChatHelper.createTransferSystemMessage(groupInfo?.roomId, groupInfo?.owner, transferMember1?.name)
                                            EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateSilenced"))
                                        }

                                        override fun onFailure(code: Int?, message: String?) {
                                            super.onFailure(code, message)
                                            toast(getString(R.string.transfer_failed))
                                        }
                                    })
                            }
                            1 -> {
                                // Only the field is replaced; the views are not re-rendered here,
                                // but later clicks and the back press use and save this copy.
                                groupInfo = GroupManagerActivity.getGroupInfo(it.data())
                            }
                        }
                    }
            }
            tvSearchChatFile.setOnClickListener {
                val intent = Intent(this, ChatFileActivity::class.java)
                intent.putExtra("groupInfo", groupInfo)
                // Type 2 is the value this screen passes to both the file and history search
                // screens.
                intent.putExtra("type", 2)
                startActivity(intent)
            }

            tvSearchChatHistory.setOnClickListener {
                val intent = Intent(this, SearchHistoryActivity::class.java)
                intent.putExtra("roomId", groupInfo?.roomId)
                intent.putExtra("groupInfo", groupInfo)
                intent.putExtra("type", 2)
                startActivity(intent)
            }
        }
    }

    /**
     * Asks for confirmation, then disbands on the server. On success it deletes the room's local
     * data through DisbandUtils and, once that reports success, refreshes conversations, closes
     * every activity but the main one and finishes. On failure it hides the loading view and
     * toasts the server message.
     */
    private fun showDisbandDialog() {
        val valueTips = getString(R.string.disband_group_tips, groupInfo?.name.toString())
        DialogHelper.showSimpleDialog(this, valueTips, DialogInterface.OnClickListener { dialog, i ->
            showLoadingPromptView()
            GroupInterface.disbandGroup(groupInfo?.roomId, object : BaseRequestCallback<GroupInfo>() {
                override fun onSuccess(t: GroupInfo) {
                    DisbandUtils.delete(groupInfo?.roomId ?: "")
                            .addListener(object : AssertedSuccessListener<Boolean>() {
                                override fun onSuccess(result: Boolean?) {
                                    MessageHelper.updateConversation()
                                    dismissPromptView()
                                    MyApplication.closeActivityExceptMain()
                                    finish()
                                }
                            })
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    dismissPromptView()
                    message?.let { toast(it) }
                }
            })
        })
    }

    fun loadAvatar() = ivGroupAvatar.loadGroupAvatar(groupInfo?.avatar)
    /**
     * Derives owner-only visibility by comparing groupInfo.owner with the signed-in user's id. It
     * is called again after every refresh or ownership transfer, and each call replaces the click
     * listeners set by the one before.
     */
    fun setGroupInfo() {
        val visibility: Int
        if (groupInfo?.owner == userInfo?.id) {
            visibility = View.VISIBLE
            // The owner always gets both invite flags set to true.
            groupMemberAdapter?.setInvite(true, true)
        } else {
            visibility = View.GONE
            // For other members the first flag is true unless the invite switch parses as true, so
            // "false" or null give setInvite(true, false) and "true" gives setInvite(false,
            // false).
            groupMemberAdapter?.setInvite(groupInfo?.isInviteSwitch?.toBoolean() != true, false)
        }
        llGroupAvatar.setOnClickListener {
            // Uses the visibility captured in this call, so after a transfer the next setGroupInfo
            // call changes which branch runs.
            if (visibility == View.GONE) toast(getString(R.string.not_a_group_manager)) else initPickPhotoDialog()
        }
        groupInfo?.let { groupInfo ->
            switchAddFriend.isChecked = groupInfo.isForbidAdd == "0"
            switchAddFriend.setOnClickListener {
                val checked = !switchAddFriend.isChecked()
                switchAddFriend.isChecked = checked
                GroupInterface.settingForbidAdd(groupInfo.roomId, checked, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(t: Any) {
                        // The stored flag changes only after server success; checked maps to "0"
                        // and unchecked to "1", and a failure leaves the database as it was.
                        groupInfo.isForbidAdd = if (checked) "0" else "1"
                        groupInfo.replaceSave()
                    }
                })
            }
        }
        groupInfo?.let {
            it.roomId?.let { it1 ->
                userInfo?.let {
                    it.id?.let { it2 ->
                        val groupMember = GroupMemberDao.getGroupSelfMember(it1, it2)
                        if (groupMember != null) {
                            // Any adminType other than 0 shows the muting and add-friend rows;
                            // when no self-member row exists these keep their current visibility.
                            val adminVisibility = if (groupMember.getAdminType() != 0) View.VISIBLE else View.GONE
                            tvGroupMuting.visibility = adminVisibility
                            // 群加好友
                            llAddFriend.visibility = adminVisibility
                        }
                        // Owner-only controls are updated only when the group has a roomId and the
                        // user has an id.
                        tvManagerGroup.visibility = visibility
                        tvAvatarInto.visibility = visibility
                        tvDisband.visibility = visibility
                    }
                }
            }
        }
    }

    /**
     * Refreshes the group from the server and ignores responses without a roomId. It saves the
     * result, reloads it from the database, re-renders only while the activity is not finishing,
     * and always notifies GroupChatActivity with "updateGroupManager".
     */
    private fun getGroupInfo() {
        ChatInterface.getGroupInfo(groupInfo?.roomId, object : BaseRequestCallback<GroupInfo>() {
            override fun onSuccess(t: GroupInfo) {
                if (t.roomId.isNullOrEmpty()) return
                groupInfo = t
                groupInfo?.isEncryptGroup = t.isEncryptGroup
                groupInfo?.replaceSave()
                // Reads the group back from the database, so the later rendering uses the stored
                // row.
                groupInfo = groupInfo?.findFirstData()
                if (!this@GroupSettingActivity.isFinishing) {
                    loadAvatar()
                    title = "${getString(R.string.group_chat_settings)}(${groupInfo?.memberCount})"
                    setGroupInfo()
                }
                EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateGroupManager"))
            }
        })
    }

    /**
     * Returns the local member row matching both userId and the current roomId, or null when none
     * is stored.
     */
    fun findGroupMember(id: String?): GroupMember? = DataSupport.where("userId=? and roomId=?", id, groupInfo?.roomId).findFirst(GroupMember::class.java)

    private fun showClearDialog() {
        val clearInformation = getString(R.string.clear_all_information)
        DialogHelper.showSimpleDialog(this, clearInformation, DialogInterface.OnClickListener { dialog, i ->
            dialog?.dismiss()
            clearGroupChatRecorder()
        }, true).show()
    }

    private fun showQuitDialog() {
        val quitGroup = getString(R.string.exit_the_group)
        DialogHelper.showSimpleDialog(this, quitGroup, DialogInterface.OnClickListener { dialog, i ->
            dialog.dismiss()
            quitGroupToServer()
        }).show()
    }

    /**
     * Deletes the room's messages and blanks the conversation preview for the room, then tells the
     * chat screen and the conversation list to refresh. An encrypted group then gets its crypto
     * system message again.
     */
    private fun clearGroupChatRecorder() {
        ChatHelper.deleteChatMessage(groupInfo?.roomId)
        val conversation = Conversation()
        conversation.content = ""
        conversation.updateAll("roomId=?", groupInfo?.roomId)
        EventBus.getDefault().post(MessageEvent("GroupChatActivity", "clearGroupRecoder"))
        EventBusUtils.updateConversation()
        EventBus.getDefault().post(MessageEvent("mainActivity", "updateMessage"))
        isClearRecord = true
        if (groupInfo?.isEncryptGroup == 1) {
            ChatHelper.createCryptoGroupSystemMessage(groupInfo?.roomId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_setting)
        // Paired with the unregister in onDestroy so events addressed to this screen stop once it
        // is gone.
        EventBus.getDefault().register(this)
    }

    /**
     * Fetches members with the user's token as the Authorization header. It reads the "data" array
     * of the JSON body, and on a network error it falls back to the database.
     */
    private fun getMemberList() {
        val url = "https://api.chatservice.example/group_netty/getGroupMember"
        OkGo.get<String>(url).headers("Authorization", userInfo?.token).params("roomId", groupInfo?.roomId).execute(object : StringCallback() {
            override fun onSuccess(response: Response<String>) {
                val memberList = JSON.parseArray(JSON.parseObject(response.body()).getString("data"), GroupMember::class.java)
                // A null or empty array leaves the current grid untouched.
                if (memberList != null && memberList.size > 0) updateMemberList(memberList)
            }

            override fun onError(response: Response<String>) {
                getMemberListFromDatabase()
            }
        })
    }

    /**
     * Saves each received member and then reloads from the database, so the grid always shows the
     * stored, sorted list rather than the raw response.
     */
    private fun updateMemberList(memberList: List<GroupMember>?) {
        memberList ?: return
        if (memberList.isEmpty()) return
        for (groupMember in memberList) {
            groupMember.replaceSave()
        }
        getMemberListFromDatabase()
    }

    /**
     * A null list from the DAO leaves the adapter unchanged; otherwise its data is cleared and
     * refilled in manager-first order from DataHelper, and the whole grid is redrawn.
     */
    fun getMemberListFromDatabase() {
        val groupMemberList = GroupMemberDao.getGroupMembersBySetting(groupInfo?.roomId ?: "")
        groupMemberList?.let { groupMemberList ->
            val sortList = DataHelper.sortByGroupMembersByManager(groupMemberList)
            groupMemberAdapter?.data?.clear()
            groupMemberAdapter?.data?.addAll(sortList as ArrayList<GroupMember>)
            groupMemberAdapter?.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PicCrop inspects every result first; only a finished crop triggers the avatar upload
        // below.
        PicCrop.onActivityResult(requestCode, resultCode, data, this, object : PicCrop.CropHandler {
            override fun handleCropResult(uri: Uri, tag: Int) {
                val realFilePath = FileUtils.getRealFilePath(this@GroupSettingActivity, uri)
                showLoadingPromptView()
                // 群组类型 + 群id
                val chatId = Formatter.getGroupType() + groupInfo?.roomId
                UpDownloadInterface.uploadFile(UploadModel(File(realFilePath), 0, null, null, 0, null, MessageType.IMAGE, false, AppSharePre.getId(), chatId), object : UpDownloadInterface.OnUploadCallback {
                    override fun onSuccess(data: ArrayList<FileResponse>) {
                        // Only the first uploaded file's id is turned into the avatar URL.
                        val result = UpDownloadInterface.getImageUrl(data[0]?.id)
                        ChatInterface.updateGroupAvatar(result, groupInfo?.roomId ?: "", object : BaseRequestCallback<String>() {
                            override fun onSuccess(t: String) {
                                // The new avatar is shown and saved only while the activity is
                                // still alive.
                                if (!this@GroupSettingActivity.isFinishing) {
                                    dismissPromptView()
                                    groupInfo?.avatar = result
                                    loadAvatar()
                                    saveGroupInfoToDatabase()
                                }
                            }

                            override fun onFailure(code: Int?, message: String?) {
                                super.onFailure(code, message)
                                dismissPromptView()
                            }
                        })
                    }

                    override fun onProgress(progress: Progress?) {
                    }

                    override fun onFailure(message: String?) {
                        dismissPromptView()
                        message?.let { toast(it) }
                    }
                })
            }

            override fun handleCropError(data: Intent) {
            }
        })
        // The rename screen returns the updated group, which replaces the field and is broadcast
        // to GroupChatActivity with the new name and roomId.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            groupInfo = data?.getSerializableExtra("groupInfoList") as GroupInfo
            friend_info_tv_remark?.text = groupInfo?.name
            EventBus.getDefault().post(MessageEvent("GroupChatActivity", "alertGroupName", groupInfo?.name, groupInfo?.roomId))
        } else if (requestCode == 3 && resultCode == 1) {
            LogUtils.e("TAG", "删除群成员")
            getMemberListFromDatabase()
            getGroupInfo()
            listIsChange = true
        } else if (requestCode == 4 && resultCode == 1) {
            data?.let {
                // Replaces the grid with the list returned by AllMemberActivity, without
                // re-sorting.
                val memberList = it.getSerializableExtra("memberList") as List<GroupMember>
                groupMemberAdapter?.data?.clear()
                groupMemberAdapter?.data?.addAll(memberList)
                groupMemberAdapter?.notifyDataSetChanged()
                listIsChange = true
            }
            // The group is refreshed for any request 4 result of 1, even when no intent data came
            // back.
            getGroupInfo()
        }
    }

    fun saveGroupInfoToDatabase() {
        groupInfo?.replaceSave()
    }

    /**
     * isTop true asks the server to toggle pinning and false to toggle do-not-disturb; the
     * returned records are stored under this roomId and the conversation list is refreshed.
     */
    private fun setTopOrMute(isTop: Boolean) {
        ChatInterface.setTopOrMute(groupInfo?.roomId, isTop, object : BaseRequestCallback<RoomSettingRecords>() {
            override fun onSuccess(t: RoomSettingRecords) {
                t.roomId = groupInfo?.roomId
                t.replaceSave()
                EventBusUtils.updateConversation()
            }
        })
    }

    private fun quitGroupToServer() {
        ChatInterface.quitGroup(groupInfo?.roomId, object : BaseRequestCallback<Any>() {
            override fun onSuccess(t: Any) {
                MyApplication.closeActivityExceptMain()
                DataSupport.deleteAll(ChatMessage::class.java, "roomid=?", groupInfo?.roomId)
                DataSupport.deleteAll(GroupInfo::class.java, "roomid=?", groupInfo?.roomId)
                DataSupport.deleteAll(Conversation::class.java, "roomid=?", groupInfo?.roomId)
                EventBus.getDefault().post(MessageEvent("GroupChatActivity", "clearGroupRecoder", null))
                EventBus.getDefault().post(MessageEvent("chatFragment", "updateConversation", null))
            }
        })
    }

    /**
     * Saves the group first. Both branches return the group and the clear flag, and only the
     * result code differs: 1 when members changed, 2 otherwise.
     */
    override fun onBackPressed() {
        saveGroupInfoToDatabase()
        if (listIsChange) {
            val intent = Intent()
            intent.putExtra("groupInfoList", groupInfo)
            intent.putExtra("is_clear_record", isClearRecord)
            setResult(1, intent)
            finish()
        } else {
            val intent = Intent()
            intent.putExtra("groupInfoList", groupInfo)
            intent.putExtra("is_clear_record", isClearRecord)
            setResult(2, intent)
            finish()
        }
    }

    /**
     * Shows the cached setting immediately, then overwrites it with the server copy once that
     * arrives and is saved.
     */
    private fun getRoomSetting() {
        setRoomSetting(RoomSettingHelper.getRoomSetting(groupInfo?.roomId ?: ""))
        GroupInterface.getRoomSetting(groupInfo?.roomId, object : BaseRequestCallback<RoomSettingRecords>() {
            override fun onSuccess(t: RoomSettingRecords) {
                t.roomId = groupInfo?.roomId
                t.replaceSave()
                setRoomSetting(t)
            }
        })
    }

    private fun setRoomSetting(t: RoomSettingRecords?) {
        t ?: return
        // Only the exact strings "true" and "false" move the switches; any other value leaves them
        // as they are.
        if (t.getTopFlag() == "false") {
            friend_info_istop?.isChecked = false
        } else if (t.getTopFlag() == "true") {
            friend_info_istop?.isChecked = true
        }
        if (t.getShieldFlag() == "false") {
            friend_info_disturb?.isChecked = false
        } else if (t.getShieldFlag() == "true") {
            friend_info_disturb?.isChecked = true
        }
        friend_info_istop.setOnClickListener {
            friend_info_istop.isChecked = !friend_info_istop.isChecked
            // Passes which setting was tapped, not the switch's new checked state.
            setTopOrMute(true)
        }
        friend_info_disturb.setOnClickListener {
            friend_info_disturb.isChecked = !friend_info_disturb.isChecked
            setTopOrMute(false)
        }
        EventBusUtils.updateConversation()
    }

    /**
     * Item 0 picks from the album and any other index uses the camera. The dialog is dismissed
     * only after the permission request reports true, which RxPermissions emits only when all
     * requested permissions are granted.
     */
    private fun initPickPhotoDialog() {
        val items = arrayOf(getString(R.string.album), getString(R.string.Camera))
        DialogHelper.showItemsChooseDialog(this, items, DialogInterface.OnClickListener { dialog, which ->
            if (which == 0) {
                rxPermissions?.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ?.subscribe {
                            if (it) {
                                PicCrop.cropAvatarFromGallery(this)
                                dialog.dismiss()
                            }
                        }
            } else {
                rxPermissions?.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        ?.subscribe {
                            if (it) {
                                PicCrop.cropAvatarFromCamera(this)
                                dialog.dismiss()
                            }
                        }
            }
        }).show()
    }

    /**
     * Runs on the main thread and handles only the "updateMember" and "updateGroupManager"
     * behaviors sent to "GroupSettingActivity".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        // 分发消息事件
        when (messageEvent.target) {
            "GroupSettingActivity" -> when (messageEvent.behavior) {
                "updateMember" -> getMemberListFromDatabase()
                "updateGroupManager" -> getGroupInfo()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
