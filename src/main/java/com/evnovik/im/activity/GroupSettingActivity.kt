/*
 * Shows and edits the settings of one group chat, which arrives as a serialized GroupInfo extra
 * under "groupInfoList". initView first fills the screen from that cached copy and the local
 * database. getGroupInfo and getRoomSetting then refresh it from the server, and getMemberList
 * does so only when no members are stored. Each refresh saves its result locally before redrawing.
 * groupInfo is the shared state that every handler reads and replaces, and setGroupInfo recomputes
 * the owner-only and admin-only rows from it, so it has to run again whenever the owner or the
 * admin type changes. Child screens report back through onActivityResult request codes and
 * RxActivityResult, changes go out to other screens through EventBus, and onBackPressed hands the
 * final groupInfo back to the caller.
 */
package com.evnovik.im.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager

import com.alibaba.fastjson.JSON
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.adapter.GroupMemberAdapter
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.AssertedSuccessListener
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisbandUtils
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.Formatter
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.response.FileResponse
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.utils.PicCrop
import com.evnovik.im.viewmodel.DataViewModel

import io.reactivex.functions.Consumer

import java.io.File
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_group_setting.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport

import rx_activity_result2.RxActivityResult

class GroupSettingActivity : BaseToolbarActivity() {

    /**
     * Set when a child screen reports a changed member list; it makes onBackPressed return
     * resultCode 1 instead of 2.
     */
    private var listIsChange: Boolean = false
    /**
     * Replaced by server replies and by child-screen results, so handlers read it when they run
     * rather than keeping an earlier copy.
     */
    var groupInfo: GroupInfo? = null
    /**
     * Set after the local history is cleared; the caller receives it as "is_clear_record" on back.
     */
    private var isClearRecord: Boolean = false
    private var groupMemberAdapter: GroupMemberAdapter? = null
    var userInfo: UserInfo? = null
    /**
     * Created in initView; initPickPhotoDialog uses it to ask for storage and camera permissions
     * before cropping.
     */
    private var rxPermissions: RxPermissions? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_setting)
        // Paired with unregister in onDestroy, so onMessageEventReceiver only gets events while
        // the activity exists.
        EventBus.getDefault().register(this)
    }


    /**
     * Builds the screen from the intent's cached group and from local data, and wires up the rows'
     * click handlers; the server refreshes started here redraw parts of the screen later.
     */
    @SuppressLint("CheckResult")
    override fun initView() {
        userInfo = AppSharePre.getPersonalInfo()
        rxPermissions = RxPermissions(this)
        // A missing extra makes this cast throw, so callers must pass a GroupInfo under
        // "groupInfoList".
        groupInfo = intent.getSerializableExtra("groupInfoList") as GroupInfo
        val memberCount = groupInfo?.memberCount ?: 0
        // For example, a memberCount of 12 appends "(12)" to the title, while 0 or an unknown
        // count shows the plain title.
        title = if (memberCount > 0) "${getString(R.string.group_chat_settings)}($memberCount)" else getString(R.string.group_chat_settings)
        if (groupInfo != null && groupInfo!!.isThousandsFlag) {
            this.supportActionBar?.subtitle = getString(R.string.group_people_tip)
        }
        // Asynchronous. Its callback later overwrites the title, avatar and visibilities that the
        // lines below set from the cached copy.
        getGroupInfo()
        // Five member cells per row.
        val layoutManager = GridLayoutManager(this, 5)
        group_setting_rv.layoutManager = layoutManager
        // Computed once from the cached copy; the adapter and the full-member screen keep this
        // value even if ownership changes later.
        val isOwner = userInfo?.id == groupInfo?.owner
        groupMemberAdapter = GroupMemberAdapter(this, groupInfo?.roomId, isOwner, groupInfo?.isEncrypt == 1)
        group_setting_rv.adapter = groupMemberAdapter
        // Fills the grid from the local database first, so something shows before any network
        // reply.
        getMemberListFromDatabase()

        // The server is asked only when the database gave an empty list; a null data list skips
        // the request.
        if (groupMemberAdapter != null && groupMemberAdapter!!.data?.size == 0) {
            getMemberList()
        }

        friend_info_tv_remark.text = groupInfo?.name
        loadAvatar()
        setGroupInfo()
        llGroupQRCode?.setOnClickListener {
            // The QR screen opens only when the group and its flag are present and the flag does
            // not read as true; a null group, a null flag or "true" shows the join-tips dialog
            // instead.
            if (groupInfo == null || groupInfo?.isInviteSwitch?.toBoolean() != false) {
                DialogHelper.showSimpleDialog(this@GroupSettingActivity,
                        getString(R.string.group_qr_code_join_tips),
                        GroupQRCodeDismissListener, false).show()
            } else {
                GroupQRCodeActivity.start(this@GroupSettingActivity, groupInfo!!)
            }
        }
        // Request code 2; onActivityResult reads the renamed GroupInfo back from the same
        // "groupInfoList" key.
        friend_info_ll_remark?.setOnClickListener {
            val intent = Intent(this@GroupSettingActivity, AlertGroupNameActivity::class.java)
            intent.putExtra("groupInfoList", groupInfo)
            intent.putExtra("result", groupInfo?.name)
            startActivityForResult(intent, 2)
        }
        // Shows the cached top and mute switches at once, then replaces them with the server's
        // values.
        getRoomSetting()
        friend_info_ll_delete_recorder?.setOnClickListener {
            showClearDialog()
        }

        friend_info_ll_quit_group?.setOnClickListener { showQuitDialog() }

        tvDisband.setOnClickListener { showDisbandDialog() }

        // Request code 4; that screen returns resultCode 1 with the full member list, which then
        // replaces the grid.
        group_setting_ll_more?.setOnClickListener {
            val intent = Intent(this@GroupSettingActivity, AllMemberActivity::class.java)
            intent.putExtra("roomId", groupInfo?.roomId)
            intent.putExtra("isOwner", isOwner)
            intent.putExtra("encrypt", groupInfo?.isEncrypt)
            startActivityForResult(intent, 4)
        }

        tvReport.setOnClickListener {
            GroupComplaintActivity.start(this, groupInfo?.roomId, 1)
        }

        // The current user's own member row in the local database; its showName labels the alias
        // field.
        val member: GroupMember? = findGroupMember(userInfo?.id)
        // The observer updates the label each time a value is set: once here, and again after a
        // successful rename.
        val valueModel = DataViewModel<GroupMember>()
        valueModel.observe(this, Observer {
            tvAliasNickName.text = it?.showName
        })
        valueModel.value = member
        llAliasNickName.setOnClickListener {
            RxActivityResult.on(this)
                    .startIntent(EditContentActivity.initIntent(this, getString(R.string.my_alias_in_group),
                            getString(R.string.nick_name), tvAliasNickName.text.toString()))
                    .subscribe(Consumer {
                        // Only RESULT_OK starts the server call, and the label changes only after
                        // the server accepts the new name.
                        if (it.resultCode() == Activity.RESULT_OK) {
                            val result = EditContentActivity.getResult(it.data())
                            // An empty roomId is sent when the group is unknown. On success the
                            // member row is queried again and saved with the new nickName.
                            ChatInterface.setGroupNickName(groupInfo?.roomId
                                    ?: "", result, object : BaseRequestCallback<String>() {
                                override fun onSuccess(t: String) {
                                    val selfMember = findGroupMember(userInfo?.id)
                                    selfMember?.nickName = result
                                    selfMember?.replaceSave()
                                    valueModel.value = selfMember
                                }
                            })
                        }
                    })
        }

        // When the group has no roomId, initView returns here, so the muting, manager, file and
        // history rows below get no click handlers.
        val groupSelfMember = GroupMemberDao.getGroupSelfMember(groupInfo?.roomId
                ?: return, AppSharePre.getId())
        tvGroupMuting.setOnClickListener {
            // groupSelfMember is read only once, when initView runs. adminType 9 opens
            // MembersMutedOperateAllActivity, and any other type, including a missing row, opens
            // MembersMutedOperateActivity.
            if (groupSelfMember?.adminType == 9) {
                MembersMutedOperateAllActivity.start(this@GroupSettingActivity,
                        groupInfo?.roomId ?: return@setOnClickListener)
            } else {
                MembersMutedOperateActivity.start(this@GroupSettingActivity,
                        groupInfo?.roomId ?: return@setOnClickListener)
            }
        }

        tvManagerGroup.setOnClickListener {
            @Suppress("CheckResult")
            RxActivityResult.on(this)
                    .startIntent(GroupManagerActivity.initIntent(this, groupInfo))
                    .subscribe(Consumer {
                        // RESULT_OK carries a transfer target read with
                        // TransferGroupActivity.getResult. Code 1 returns an edited GroupInfo that
                        // only replaces the field, without redrawing.
                        when (it.resultCode()) {
                            Activity.RESULT_OK -> {
                                val result = TransferGroupActivity.getResult(it.data())
                                ChatInterface.transferGroup(result.roomId, result.userId,
                                        object : BaseRequestCallback<GroupInfo>() {
                                            override fun onSuccess(t: GroupInfo) {
                                                // Order matters: the owner is stored and the current
                                                // user is set to adminType 0 before setGroupInfo, so
                                                // the owner-only rows are hidden.
                                                groupInfo?.owner = result.userId
                                                groupInfo?.replaceSave()
                                                GroupMemberDao.updateMemberAdminType(groupInfo?.roomId
                                                        ?: "", userInfo?.id
                                                        ?: "", 0)
                                                setGroupInfo()
                                                // Looked up after the owner was changed, so this
                                                // finds the new owner's row to name in the system
                                                // message.
                                                val findGroupMember = findGroupMember(groupInfo?.owner)
                                                ChatHelper.createTransferSystemMessage(groupInfo?.roomId, groupInfo?.owner, findGroupMember?.name)
                                                // Lets an open chat screen refresh its muted state
                                                // now that the current user is no longer owner.
                                                EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateSilenced"))
                                            }

                                            override fun onFailure(code: Int?, error: String?) {
                                                super.onFailure(code, error)
                                                // On failure the stored owner and visibilities stay
                                                // untouched; only a toast is shown.
                                                getString(R.string.transfer_failed).toast()
                                            }
                                        })
                            }
                            1 -> {
                                groupInfo = GroupManagerActivity.getGroupInfo(it.data())
                            }
                        }
                    })
        }

        tvSearchChatFile.setOnClickListener {
            val intent = Intent(this@GroupSettingActivity, ChatFileActivity::class.java)
            intent.putExtra("groupInfo", groupInfo)
            intent.putExtra("type", 2)
            startActivity(intent)
        }

        tvSearchChatHistory.setOnClickListener {
            val intent = Intent(this@GroupSettingActivity, SearchHistoryActivity::class.java)
            intent.putExtra("roomId", groupInfo?.roomId)
            intent.putExtra("groupInfo", groupInfo)
            intent.putExtra("type", 2)
            startActivity(intent)
        }

    }

    /**
     * A null result leaves the adapter unchanged.
     */
    fun getMemberListFromDatabase() {
        // Members that the DAO returns for the settings grid are reordered by
        // DataHelper.sortByGroupMembersByManager before they replace the adapter's list.
        val memberList: List<GroupMember>? = GroupMemberDao.getGroupMembersBySetting(groupInfo?.roomId
                ?: "")
        if (memberList != null) {
            val checkList = DataHelper.sortByGroupMembersByManager(memberList)
            // Clearing and refilling keeps the adapter's own list instance, and
            // notifyDataSetChanged redraws every cell.
            groupMemberAdapter?.data?.clear()
            groupMemberAdapter?.data?.addAll(checkList)
            groupMemberAdapter?.notifyDataSetChanged()
        }
    }

    @SuppressLint("CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // PicCrop is handed every result. The request-code checks below run whether or not a crop
        // was handled.
        PicCrop.onActivityResult(requestCode, resultCode, data, this,
                object : PicCrop.CropHandler {
                    override fun handleCropResult(result: Uri, requestCode: Int) {
                        val realFilePath = FileUtils.getRealFilePath(this@GroupSettingActivity, result)
                        showLoadingPromptView()
                        // The cropped image is uploaded as an image message addressed to the group
                        // (group type prefix plus roomId). The returned file id then becomes the
                        // new avatar URL.
                        val uploadModel = UploadModel(file = File(realFilePath),
                                messageType = MessageType.IMAGE,
                                sender = AppSharePre.getId(),
                                receive = "${Formatter.getGroupType()}${groupInfo?.roomId}")
                        UpDownloadInterface.uploadFile(uploadModel,
                                object : UpDownloadInterface.OnUploadCallback {
                                    override fun onSuccess(result: ArrayList<FileResponse?>) {
                                        // Only the first uploaded file is used.
                                        val resultUrl = UpDownloadInterface.getImageUrl(result[0]?.id)
                                        ChatInterface.updateGroupAvatar(resultUrl, groupInfo?.roomId
                                                ?: "", object : BaseRequestCallback<String>() {
                                            override fun onSuccess(t: String) {
                                                // The server already holds the new avatar, but if
                                                // the screen is finishing, the local copy and the
                                                // loading view are left as they are.
                                                if (!isFinishing) {
                                                    dismissPromptView()
                                                    groupInfo?.avatar = resultUrl
                                                    loadAvatar()
                                                    // Saving also swaps the group into DataHelper's map
                                                    // and refreshes conversations, so other screens pick
                                                    // up the new avatar.
                                                    saveGroupInfoToDatabase()
                                                }
                                            }

                                            override fun onFailure(code: Int?, error: String?) {
                                                super.onFailure(code, error)
                                                dismissPromptView()
                                            }
                                        })
                                    }

                                    override fun onProgress(progress: Progress?) {

                                    }

                                    // The upload failure message, if any, is shown as a toast
                                    // after the loading view closes.
                                    override fun onFailure(error: String?) {
                                        dismissPromptView()
                                        error?.toast()
                                    }
                                })
                    }

                    override fun handleCropError(result: Intent) {
                    }
                }
        )

        // The rename screen returns the whole GroupInfo; the chat screen is sent the new name and
        // roomId.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            groupInfo = data?.getSerializableExtra("groupInfoList") as GroupInfo
            if (friend_info_tv_remark != null) {
                friend_info_tv_remark.text = groupInfo?.name
            }
            EventBus.getDefault().post(MessageEvent("GroupChatActivity", "alertGroupName", groupInfo?.name,
                    groupInfo?.roomId))
        } else if (requestCode == 3 && resultCode == 1) {
            LogUtils.e("TAG", "删除群成员")
            getGroupInfo()
            getMemberListFromDatabase()
            listIsChange = true
        } else if (requestCode == 4 && resultCode == 1) {
            // Without data the grid is kept and listIsChange stays false, but the group is still
            // refreshed.
            if (data != null) {
                val member = data.getSerializableExtra("memberList") as List<GroupMember>
                groupMemberAdapter?.data?.clear()
                groupMemberAdapter?.data?.addAll(member)
                groupMemberAdapter?.notifyDataSetChanged()
                listIsChange = true
            }
            getGroupInfo()
        }
    }


    /**
     * Saving first makes the database and the group map match the current groupInfo. Both branches
     * return groupInfo and isClearRecord; resultCode 1 means the member list changed and 2 means
     * it did not.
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
     * Writes groupInfo to the database, replaces its entry under roomId in DataHelper's in-memory
     * map, then asks conversations to refresh. groupInfo must be non-null whenever that map
     * exists, because the put uses !!.
     */
    fun saveGroupInfoToDatabase() {
        groupInfo?.replaceSave()
        val groupMap = DataHelper.getGroupMap()
        if (groupMap != null) {
            if (groupMap.containsKey(groupInfo?.roomId)) groupMap.remove(groupInfo?.roomId)
            groupMap[groupInfo?.roomId!!] = groupInfo!!
        }
        EventBusUtils.updateConversation()
    }

    /**
     * isTop selects the top setting (true) or the mute setting (false). The server's full
     * RoomSettingRecords reply gets this roomId, is saved, redrawn and copied into the
     * conversation.
     */
    private fun setTopOrMute(isTop: Boolean) {
        ChatInterface.setTopOrMute(groupInfo?.roomId, isTop, object : BaseRequestCallback<RoomSettingRecords>() {
            override fun onSuccess(t: RoomSettingRecords) {
                t.run {
                    this.roomId = groupInfo?.roomId
                    this.replaceSave()
                    setRoomSetting(this)
                    ConversationDao.updateConversation(this)
                    EventBusUtils.updateConversation()
                }
            }
        })

    }

    /**
     * Flags are strings; any value other than "true" or "false" leaves a switch as it was. Called
     * from cache, from the server and after each toggle; setOnClickListener replaces the earlier
     * handler.
     */
    private fun setRoomSetting(roomSettingRecords: RoomSettingRecords?) {
        if (roomSettingRecords != null) {
            if (roomSettingRecords.topFlag == "false") {
                friend_info_istop?.isChecked = false
            } else if (roomSettingRecords.topFlag == "true") {
                friend_info_istop?.isChecked = true
            }
            if (roomSettingRecords.shieldFlag == "false") {
                friend_info_disturb?.isChecked = false
            } else if (roomSettingRecords.shieldFlag == "true") {
                friend_info_disturb?.isChecked = true
            }


            // A Switch has already toggled itself when the click listener runs. Flipping it back
            // keeps the old state until the server reply redraws it through setTopOrMute and
            // setRoomSetting.
            friend_info_istop?.setOnClickListener {
                this@GroupSettingActivity.friend_info_istop?.isChecked =
                        !this@GroupSettingActivity.friend_info_istop?.isChecked!!
                setTopOrMute(true)
            }

            friend_info_disturb?.setOnClickListener {
                this@GroupSettingActivity.friend_info_disturb?.isChecked =
                        !this@GroupSettingActivity.friend_info_disturb?.isChecked!!
                setTopOrMute(false)
            }
            EventBusUtils.updateConversation()
        }
    }

    /**
     * The "data" field of the reply is parsed as a GroupMember array; a null or empty array
     * changes nothing. A failed request falls back to the database.
     */
    private fun getMemberList() {
        OkGo.post<String>("https://im.example/group_netty/getGroupMember")
                .headers("Authorization", userInfo?.token)
                ?.params("roomId", groupInfo?.roomId)
                ?.execute(object : StringCallback() {
                    override fun onError(response: Response<String>) {
                        getMemberListFromDatabase()
                    }


                    override fun onSuccess(response: Response<String>) {
                        val json = response.body()
                        val obj = JSON.parseObject(json)
                        val dataArray = obj.getString("data")
                        val member = JSON.parseArray(dataArray, GroupMember::class.java)
                        if (member != null && member.size > 0) {
                            updateMemberList(member)
                        }
                    }
                })
    }

    /**
     * Cached settings show at once, then the server reply is saved and shown. setRoomSetting
     * itself posts the conversation refresh.
     */
    private fun getRoomSetting() {
        val roomSetting = RoomSettingHelper.getRoomSetting(groupInfo?.roomId ?: "")
        setRoomSetting(roomSetting)
        GroupInterface.getRoomSetting(groupInfo?.roomId, object : BaseRequestCallback<RoomSettingRecords>() {
            override fun onSuccess(t: RoomSettingRecords) {
                t.roomId = groupInfo?.roomId
                t.replaceSave()
                setRoomSetting(t)
                ConversationDao.updateConversation(t)

            }
        })
    }

    /**
     * Item 0 picks from the gallery and any other item uses the camera. Each path asks for
     * permissions first and opens the cropper only when RxPermissions reports all of them granted,
     * otherwise leaving the dialog open. The crop result returns through onActivityResult.
     */
    private fun initPickPhotoDialog() {
        DialogHelper.showItemsChooseDialog(this, arrayOf(getString(R.string.album), getString(R.string.Camera))) { base, which ->
            if (which == 0) {
                val isYes = rxPermissions?.request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                isYes?.subscribe {
                    if (it) {
                        PicCrop.cropAvatarFromGallery(this)
                        base.dismiss()
                    }
                }
            } else {
                val isYes = rxPermissions?.request(Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

                isYes?.subscribe {
                    if (it) {
                        PicCrop.cropAvatarFromCamera(this)
                        base.dismiss()
                    }
                }
            }
        }.show()
    }

    /**
     * Saves each fetched member locally, then rebuilds the grid from the database so it gets the
     * same selection and sort as the cached path.
     */
    private fun updateMemberList(member: List<GroupMember>?) {
        if (member == null) return
        if (member.isEmpty()) return
        member.forEach { it.replaceSave() }
        getMemberListFromDatabase()
    }

    /**
     * After the server disbands the group, DisbandUtils.delete clears local data for its roomId.
     * The UI work in the listener is posted through runOnUiThread. The "isThousands" preference is
     * reset only for a thousands-flag group, and closeActivityExceptMain ends this flow.
     */
    private fun showDisbandDialog() {
        DialogHelper.showSimpleDialog(this,
                getString(R.string.disband_group_tips,
                        groupInfo?.name.toString())
        ) { _, _ ->
            showLoadingPromptView()
            GroupInterface.disbandGroup(groupInfo?.roomId, object : BaseRequestCallback<GroupInfo>() {
                override fun onFailure(code: Int?, error: String?) {
                    super.onFailure(code, error)
                    dismissPromptView()
                    error?.toast()
                }

                override fun onSuccess(t: GroupInfo) {
                    DisbandUtils.delete(groupInfo?.roomId ?: "")
                            .addListener(object : AssertedSuccessListener<Boolean?>() {
                                override fun onSuccess(t: Boolean?) {
                                    runOnUiThread {
                                        if (groupInfo != null && groupInfo!!.isThousandsFlag) {
                                            SharedPreferencesHelper
                                                    .putBoolean(this@GroupSettingActivity, "isThousands", false)
                                        }
                                        EventBusUtils.updateConversationAndCount()
                                        dismissPromptView()
                                        MyApplication.closeActivityExceptMain()
                                    }
                                }
                            })
                }
            })
        }

    }


    private fun showClearDialog() {
        DialogHelper.showSimpleDialog(this, getString(R.string.clear_all_information),
                DialogInterface.OnClickListener { base, _ ->
                    base?.dismiss()
                    clearGroupChatRecorder()
                }, true).show()
    }

    private fun showQuitDialog() {
        DialogHelper.showSimpleDialog(this, getString(R.string.exit_the_group),
                DialogInterface.OnClickListener { b, _ ->
                    b.dismiss()
                    quitGroupToServer()
                }).show()
    }

    /**
     * Deletes the room's messages and sets content to "" on its conversation rows through
     * LitePal's updateAll. The chat screen, the conversation list and the main screen are then
     * told to refresh. Groups with isEncryptGroup 1 get a crypto system message right after
     * clearing.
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
        if (groupInfo?.isEncryptGroup == 1)
            ChatHelper.createCryptoGroupSystemMessage(groupInfo?.roomId)
    }

    /**
     * Local lookup of one member whose userId equals type within this group; returns null when no
     * row matches.
     */
    fun findGroupMember(type: String?): GroupMember? {
        return DataSupport.where("userId=? and roomId=?",
                type, groupInfo?.roomId)
                .findFirst(GroupMember::class.java)
    }

    /**
     * On success, closes the other activities, then deletes this room's messages, group row and
     * conversations from the local database and tells the chat screen and conversation list to
     * refresh.
     */
    private fun quitGroupToServer() {
        ChatInterface.quitGroup(groupInfo?.roomId, object : BaseRequestCallback<Any>() {
            override fun onSuccess(t: Any) {
                MyApplication.closeActivityExceptMain()
                DataSupport.deleteAll(ChatMessage::class.java,
                        "roomid=?", groupInfo?.roomId)
                DataSupport.deleteAll(GroupInfo::class.java,
                        "roomid=?", groupInfo?.roomId)
                DataSupport.deleteAll(Conversation::class.java,
                        "roomid=?", groupInfo?.roomId)
                EventBus.getDefault().post(MessageEvent("GroupChatActivity", "clearGroupRecoder", null))
                EventBus.getDefault().post(MessageEvent("chatFragment", "updateConversation", null))
            }
        })
    }

    fun loadAvatar() {
        ivGroupAvatar.loadGroupAvatar(groupInfo?.avatar)
    }

    /**
     * The owner gets the avatar picker, the manager, avatar-arrow and disband rows, and the quit
     * row unless the group has the thousands flag. Others always see quit, and their invite option
     * in the adapter is on unless isInviteSwitch reads as true. Each call replaces the avatar and
     * add-friend listeners.
     */
    fun setGroupInfo() {
        val isOwner = groupInfo?.owner == userInfo?.id
        val visibility: Int
        if (isOwner) {
            groupMemberAdapter?.setInvite(true, true)
            friend_info_ll_quit_group.visibility = if (groupInfo?.isThousandsFlag == true) View.GONE else View.VISIBLE
            visibility = View.VISIBLE

        } else {
            groupMemberAdapter?.setInvite(groupInfo?.isInviteSwitch?.toBoolean() != true, false)
            friend_info_ll_quit_group.visibility = View.VISIBLE
            visibility = View.GONE
        }
        // The visibility value captured here decides the tap: non-owners get a toast instead of
        // the picker.
        llGroupAvatar.setOnClickListener {
            if (visibility == View.GONE) {
                getString(R.string.not_a_group_manager).toast()
            } else {
                initPickPhotoDialog()
            }

        }
        groupInfo?.run {
            // Checked when isForbidAdd is "0"; any other value, including null, shows it
            // unchecked.
            switchAddFriend.isChecked = this.isForbidAdd == "0"
            switchAddFriend.setOnClickListener {
                val b = !switchAddFriend.isChecked
                switchAddFriend.isChecked = b
                GroupInterface.settingForbidAdd(this.roomId,
                        b,
                        object : BaseRequestCallback<Any>() {
                            override fun onFailure(code: Int?, error: String?) {
                                super.onFailure(code, error)
                                switchAddFriend.isChecked = !b
                            }

                            override fun onSuccess(t: Any) {
                                // The stored flag changes only after the server accepts, and
                                // replaceSave writes it on this same GroupInfo.
                                isForbidAdd = if (b) "0" else "1"
                                replaceSave()
                            }
                        })
            }
        }

        // A null roomId or user id returns here, before the owner-only visibilities at the end are
        // applied. adminType 0 hides the muting and add-friend rows, and a missing member row
        // leaves them unchanged.
        GroupMemberDao.getGroupSelfMember(groupInfo?.roomId
                ?: return, userInfo?.id
                ?: return)?.apply {
            tvGroupMuting.visibility = if (adminType == 0) View.GONE else View.VISIBLE
            llAddFriend.visibility = if (adminType == 0) View.GONE else View.VISIBLE
        }
        tvManagerGroup.visibility = visibility
        tvAvatarInto.visibility = visibility
        tvDisband.visibility = visibility
    }

    /**
     * Only events aimed at "GroupSettingActivity" are handled, and any other behavior is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "GroupSettingActivity") {
            when (behavior) {
                "updateGroupManager" -> getGroupInfo()
                "updateMember" -> getMemberListFromDatabase()
            }
        }
    }

    /**
     * A reply with a null or empty roomId is ignored. Otherwise it is saved and groupInfo is read
     * back through findFirstData, so later code works on the stored copy. The redraw is skipped
     * while finishing, but the database write and the chat-screen event happen either way.
     */
    private fun getGroupInfo() {
        ChatInterface.getGroupInfo(groupInfo?.roomId, object : BaseRequestCallback<GroupInfo>() {
            override fun onSuccess(t: GroupInfo) {
                if (t.roomId?.isNotEmpty() == true) {
                    groupInfo = t
                    groupInfo?.isEncryptGroup = t.isEncryptGroup
                    groupInfo?.replaceSave()
                    groupInfo = groupInfo?.findFirstData()
                    if (!isFinishing) {
                        loadAvatar()
                        // Unlike initView, the count is always appended here, even when it is 0 or
                        // null.
                        title = "${getString(R.string.group_chat_settings)}(${groupInfo?.memberCount})"
                        setGroupInfo()
                    }
                    EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateGroupManager"))
                }

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this)
    }
}
