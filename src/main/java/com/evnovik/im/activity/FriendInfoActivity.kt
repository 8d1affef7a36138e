/*
 * Shows one contact's profile and the actions a user can take on it. initView reads the FriendInfo
 * passed in the intent and swaps in the locally stored record when one exists. It then picks one
 * of three layouts: a saved friend, which refreshes the profile and room settings from the server;
 * an unsaved contact, which only offers an add-friend button; or a room that GenerateRecordUtils
 * classes as another type, which hides most friend controls. The friendInfo field is shared state
 * that server callbacks change in place and that onBackPressed saves and hands back to the caller.
 * User actions arrive through onClick and the three public click handlers, which open other
 * screens, toggle blacklist, pin or mute flags, delete the contact, or start calls and encrypted
 * chats.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.alibaba.fastjson.JSON
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.adapter.PhoneRecorderAdapter
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.formatUserName
import com.evnovik.im.common.ext.getClipboardManager
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.listener.Callback
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.common.signal.crypto.IdentityHelper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CommonHelper
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.GenerateRecordUtils
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.CallLog
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.database.dao.CallLogDao
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.response.FriendCryptoResponse
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import java.io.Serializable
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_friend_info.*
import org.greenrobot.eventbus.EventBus

class FriendInfoActivity : BaseToolbarActivity(), View.OnClickListener {
    /**
     * Created on first use, so the permission helper exists only once a call button is pressed.
     */
    private val rxPermissions by lazy { RxPermissions(this) }
    /**
     * Set by clearChatRecorder and returned to the caller as "is_clear_record" when a stored
     * friend's screen is closed with back.
     */
    private var isClearRecord = false
    private val phoneRecorderAdapter by lazy { PhoneRecorderAdapter() }
    /**
     * Assigned from the intent at the start of initView; several later `!!` uses depend on that
     * assignment having happened.
     */
    private var friendInfo: FriendInfo? = null
    private var userInfo: UserInfo? = null
    /**
     * Computed once, on its first read in initView, after friendInfo may already have been
     * replaced by the stored record; later changes to roomId are not reflected.
     */
    private val isOtherType by lazy { GenerateRecordUtils.isOtherType(friendInfo?.roomId) }
    /**
     * Requires friendInfo to be set before first access, or the `!!` throws. Non-null means the
     * contact is stored locally, and both initView and onBackPressed use this to tell a saved
     * friend from a stranger.
     */
    private val findData by lazy { FriendInfoDao.getFriendInfo(friendInfo!!.friend_id) }

    private fun blackListSwitch() {
        val isBlack = friendInfo?.blacklistFlag
        // blacklistFlag is a string, so only the exact value "true" checks the switch; null or any
        // other text leaves it unchecked.
        switchBlacklist.isChecked = "true" == isBlack

        switchBlacklist.setOnClickListener {
            // The switch has already toggled itself by the time this click listener runs, so this
            // line undoes that toggle. The switch then changes only when joinTheBlacklist gets the
            // server's answer.
            switchBlacklist.isChecked = !switchBlacklist.isChecked
            joinTheBlacklist()
        }
    }

    private fun clearChatRecorder() {
        // Deletes messages from the room that is in use: the crypto room for an encrypted session,
        // otherwise the plain room.
        if (friendInfo?.isEncrypted == true) {
            ChatHelper.deleteMessage(friendInfo?.cryptoRoomId)
        } else {
            ChatHelper.deleteChatMessage(friendInfo?.roomId)
        }
        val conversation = Conversation()
        conversation.content = ""
        // Blanks the conversation preview, matching rows by the plain roomId in both branches.
        conversation.updateAll("roomId=?", friendInfo?.roomId)
        // Tells an open chat screen to clear its message list, then refreshes the conversation
        // list.
        EventBus.getDefault().post(MessageEvent("chatActivity", "clearRecoder"))
        EventBusUtils.updateConversation()
        if (friendInfo?.isEncrypted == true) {
            // In an encrypted session, adds a system message to the crypto room, stamped with the
            // current time.
            ChatHelper.createCryptoSystemMessage(
                friendInfo?.cryptoRoomId,
                friendInfo?.friend_id ?: "",
                System.currentTimeMillis()
            )
        }
        isClearRecord = true

    }

    private var progressDialog: Dialog? = null

    /**
     * Sends an HTTP DELETE for this friend. Only a JSON body with status 200 counts as success; a
     * missing or different status shows the server's message and stops. On success, the local data
     * is removed on a background thread, and the UI then closes every activity except the main
     * one.
     */
    private fun deleteLinkman() {
        showLoadingPromptView()
        OkGo.delete<String>("https://appapi.example/friend_netty/deleteFriend?friendId=${friendInfo?.friend_id}")
            .execute(object : StringCallback() {
                override fun onError(response: Response<String>) {
                    super.onError(response)
                    dismissPromptView()
                }

                override fun onSuccess(response: Response<String>) {
                    val result = response.body()
                    val jObject = JSON.parseObject(result)
                    val message = jObject.getString("message")
                    val status = jObject.getInteger("status")
                    // A null status is treated the same as a failure code.
                    if (status == null || status != 200) {
                        dismissPromptView()
                        ToastUtils.getInstance().shortToast(message)
                        return
                    }
                    // Database work runs off the main thread. Clearing messages, the conversation
                    // and call logs is repeated for both the plain and the crypto room, so neither
                    // is left behind.
                    doAsync {
                        friendInfo?.roomId?.let { roomId ->
                            MessageDao.clearMessage(roomId)
                            ConversationDao.deleteConversation(roomId)
                            CallLogDao.delete(roomId)
                        }
                        friendInfo?.cryptoRoomId?.let { roomId ->
                            MessageDao.clearMessage(roomId)
                            ConversationDao.deleteConversation(roomId)
                            CallLogDao.delete(roomId)
                        }

                        FriendInfoDao.delete(friendInfo?.friend_id ?: "")
                        EventBusUtils.updateConversation()
                        EventBus.getDefault().post(MessageEvent("mainActivity", "agreeWithYou"))
                        EventBus.getDefault().post(MessageEvent("CALLLOGFragment", "updateCallList"))
                        // Dialog and activity calls must go back to the UI thread because this
                        // block runs inside doAsync.
                        runOnUiThread {
                            dismissPromptView()
                            MyApplication.closeActivityExceptMain()
                        }
                    }
                }
            })
    }

    /**
     * Fetches the current profile and copies only avatar, mobile, dial code, blacklist flag and
     * uid into the existing object. Local fields such as roomId, nickname and isEncrypted are
     * kept.
     */
    private fun getFriendInfo() {
        FriendInterface.getFriendInfo(
            friendInfo?.friend_id ?: "",
            object : BaseRequestCallback<FriendInfo>() {
                override fun onFailure(code: Int?, msg: String?) {
                    super.onFailure(code, msg)
                    ToastUtils.getInstance().shortToast(msg)
                }

                override fun onSuccess(data: FriendInfo) {
                    friendInfo?.avatar = data.avatar
                    friendInfo?.mobile = data.mobile
                    friendInfo?.dialCode = data.dialCode
                    friendInfo?.blacklistFlag = data.blacklistFlag
                    friendInfo?.uid = data.uid
                    ConversationDao.updateConversationBlack(friendInfo)
                    // The response can arrive after the screen has started finishing, so the
                    // avatar is loaded only while the activity is still live.
                    if (friend_info_civ_head != null && !isFinishing) {
                        PictureHelper.loadImageAvatar(friendInfo?.avatar, friend_info_civ_head)
                    }
                    // Removes any checked-change listener before blackListSwitch rebinds the
                    // switch state and its click listener from the refreshed flag.
                    switchBlacklist.setOnCheckedChangeListener(null)
                    blackListSwitch()
                    // Runs loadData a second time so the refreshed uid, mobile and avatar are
                    // shown.
                    loadData()
                }

            })
    }

    /**
     * Shows the cached room setting at once, then saves and shows the server's copy when it
     * arrives. setRoomSetting returns early on null, so a missing cache is harmless.
     */
    private fun getRoomSetting() {
        setRoomSetting(RoomSettingHelper.getRoomSetting(friendInfo?.roomId ?: ""))
        GroupInterface.getRoomSetting(friendInfo?.roomId,
            object : BaseRequestCallback<RoomSettingRecords>() {
                override fun onSuccess(data: RoomSettingRecords) {
                    val record =
                        RoomSettingHelper.saveRecord(friendInfo?.roomId ?: "", data)
                    ConversationDao.updateConversation(record)
                    setRoomSetting(record)

                }
            })
    }

    /**
     * Builds a call request with a one-entry receiver list; a missing friend id becomes "0". The
     * room is the crypto room for an encrypted session, otherwise the plain room.
     */
    private fun getRtcModelParam(type: String): RtcModel {
        val receivers = ArrayList<String>()
        receivers.add(friendInfo?.friend_id ?: "0")

        val rtcModel = RtcModel()
        rtcModel.roomId = if (friendInfo?.isEncrypted == true) {
            friendInfo?.cryptoRoomId
        } else {
            friendInfo?.roomId

        }
        rtcModel.chatType = "single"
        rtcModel.type = type
        rtcModel.sender = userInfo?.token
        rtcModel.receivers = receivers
        rtcModel.chatType = "single"
        rtcModel.cmd = "call"
        return rtcModel
    }

    private fun initLoadingDialog() {
        // Builds the loading dialog with a transparent window background and a "loading" tip.
        // loadData calls this on every run, so each run replaces the previous dialog.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog_loading)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val msg = progressDialog?.findViewById<TextView>(R.id.dialog_tv_tips)
        msg?.setText(R.string.information_loading)
    }

    private fun initOtherType() {
        val isOtherType = isOtherType
        // For other-type rooms, hides gender, friend details, remark, blacklist, report, delete
        // and group entries; everything else keeps its layout state.
        ivGender.visibility = if (isOtherType) View.GONE else View.VISIBLE
        constraintLayout.visibility = if (isOtherType) View.GONE else View.VISIBLE
        friend_info_ll_remark.visibility = if (isOtherType) View.GONE else View.VISIBLE
        llBlackSwitch.visibility = if (isOtherType) View.GONE else View.VISIBLE
        tvReport.visibility = if (isOtherType) View.GONE else View.VISIBLE
        friend_info_ll_delete.visibility = if (isOtherType) View.GONE else View.VISIBLE
        ivFriendGroup.visibility = if (isOtherType) View.GONE else View.VISIBLE
    }

    /**
     * Stranger layout: hides every friend-only section and shows an add-friend button instead.
     */
    private fun initTmpType() {
        constraintLayout.visibility = View.GONE
        friend_info_ll_remark.visibility = View.GONE
        friend_info_ll_recorder.visibility = View.GONE
        friend_info_ll_file.visibility = View.GONE
        ll_action.visibility = View.GONE
        friend_info_ll_delete.visibility = View.GONE
        friend_info_ll_clear.visibility = View.GONE
        ivFriendGroup.visibility = View.GONE
        tv_add_friend.visibility = View.VISIBLE
        friend_info_tv_phone.setPadding(0, 0, 0, DisplayUtils.dp2px(this, 20F))
        tv_add_friend.setOnClickListener {
            // The request carries only id, avatar, sex and name from friendInfo.
            val addFriendBean = AddFriendBean()
            addFriendBean.run {
                id = friendInfo?.friend_id
                avatar = friendInfo?.avatar
                sex = friendInfo?.sex
                name = friendInfo?.name
            }
            FriendVerifyActivity.start(this, addFriendBean)
        }

    }

    private fun isCryptoHide() {
        // An encrypted session shows the identity-verification entry. Otherwise the
        // start-secret-chat button appears only when the friend has end-to-end encryption enabled.
        // Neither view is hidden here, so the layout defaults apply in the other cases.
        if (friendInfo?.isEncrypted == true) {
            tvEncryptionVerification.visibility = View.VISIBLE
        } else {
            if (friendInfo?.isOpenEndToEndEncrypt == true) {
                ivCryptoMessage.visibility = View.VISIBLE
            }
        }
    }

    private fun joinTheBlacklist() {
        // Sends only the friend id and trusts the flag the server returns. A null flag is stored
        // as "false".
        FriendInterface.updateBlackList(
            friendInfo?.friend_id ?: "",
            object : BaseRequestCallback<FriendInfo>() {
                override fun onFailure(code: Int?, msg: String?) {
                    super.onFailure(code, msg)
                    ToastUtils.getInstance().shortToast(msg)
                }

                override fun onSuccess(data: FriendInfo) {
                    friendInfo?.blacklistFlag = data.blacklistFlag ?: "false"
                    switchBlacklist.isChecked = "true" == friendInfo?.blacklistFlag
                    // Persists the new flag and pushes it into the conversation row before
                    // notifying the lists.
                    friendInfo?.replaceSave()
                    ConversationDao.updateConversationBlack(friendInfo)
                    EventBusUtils.updateConversation()
                    EventBus.getDefault().post(MessageEvent("mainActivity", "agreeWithYou"))
                }

            })
    }

    private fun loadData() {
        // The title and nickname line are set only when name is non-empty, yet they display
        // showname.
        if (!TextUtils.isEmpty(friendInfo?.name)) {
            setTitle(friendInfo?.showname?.formatUserName(this, friendInfo?.roomId))
            friend_info_tv_nick.text =
                friendInfo?.showname?.formatUserName(this, friendInfo?.roomId)
        }
        if (!TextUtils.isEmpty(friendInfo?.nickname)) {
            friend_info_tv_remark.text = friendInfo?.nickname
        } else {
            friend_info_tv_remark.text = ""
        }
        // Prefers the uid, shown as "ID：" plus the value. Without a uid, the mobile is shown with
        // a dial code when one exists, e.g. dialCode "44" and mobile "7700" give "+44", a tab,
        // then "7700". With neither, the text is left as it was.
        if (!TextUtils.isEmpty(friendInfo?.uid)) {
            val s = "ID：${friendInfo?.uid}"
            friend_info_tv_phone.text = s
        } else {
            if (!TextUtils.isEmpty(friendInfo?.mobile)) {
                if (!TextUtils.isEmpty(friendInfo?.dialCode)) {
                    friend_info_tv_phone.text =
                        "+" + friendInfo?.dialCode + "\t" + friendInfo?.mobile
                } else friend_info_tv_phone.text = friendInfo?.mobile
            }
        }
        initLoadingDialog()
        if (friend_info_civ_head != null && !isFinishing) {
            friend_info_civ_head?.loadAvatar(friendInfo?.avatar, friendInfo?.roomId ?: "")
        }
        // Other-type rooms get no avatar viewer; for the rest, a null avatar is passed as "0".
        if (!isOtherType) {
            friend_info_civ_head.setOnClickListener {
                BigImageActivity.launch(
                    this,
                    friend_info_civ_head,
                    friendInfo?.avatar ?: "0"
                )
            }
            loadTrendsImage()
        }
    }

    private fun loadTrendsImage() {
    }

    private fun saveDataInDatabase() {
        // Writes the in-memory friendInfo, including server and remark changes, back to the
        // database.
        friendInfo?.updateSave()
    }

    private fun sendVideoCalls(type: String) {
        // Without a network connection, shows a dismiss-only dialog and starts no call.
        if (!NetworkUtil.checkNet(this)) {
            DialogHelper.showSimpleDialog(
                this,
                getString(R.string.network_not_available_now_check_network),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() },
                false
            ).show()
            return
        }
        // ChatHelper builds the call model from the friend record, and VoipActivity receives it.
        friendInfo?.run {
            val rtcModelParam = ChatHelper.getRtcModelParam(type, this)
            VoipActivity.start(this@FriendInfoActivity, rtcModelParam)
        }
    }

    private fun setPhoneRecorde() {
        // This extra comes only from the second start overload. The section is shown whenever the
        // extra is present, even when the list is empty.
        val serializableExtra = intent.getSerializableExtra("messageList")
        if (serializableExtra != null) {
            friend_info_ll_phone_recorder.visibility = View.VISIBLE
            val list = serializableExtra as List<CallLog>
            if (!list.isNullOrEmpty()) {
                // The date header comes from the first entry's timestamp; the adapter shows the
                // whole list.
                tv_date.text = DataUtils.transformToDate2(list[0].timestamp)
                val linearLayoutManage = LinearLayoutManager(this)
                rv_phone_recorder.layoutManager = linearLayoutManage
                rv_phone_recorder.adapter = phoneRecorderAdapter
                phoneRecorderAdapter.setNewData(list)
            }
        }

    }

    private fun setRoomSetting(data: RoomSettingRecords?) {
        data ?: return
        // The flags are strings. Any value other than "true" or "false" leaves the switch as it
        // was.
        if (data.topFlag == "false") {
            friend_info_istop.isChecked = false
        } else if (data.topFlag == "true") {
            friend_info_istop.isChecked = true
        }
        if (data.shieldFlag == "false") {
            friend_info_disturb.isChecked = false
        } else if (data.shieldFlag == "true") {
            friend_info_disturb.isChecked = true
        }
        // As with the blacklist switch, the automatic toggle is undone so the switch follows the
        // server's reply. true means pin to top and false means mute.
        friend_info_istop.setOnClickListener {
            friend_info_istop.isChecked = !friend_info_istop.isChecked
            setTopToFriend(true)
        }

        friend_info_disturb.setOnClickListener {
            friend_info_disturb.isChecked = !friend_info_disturb.isChecked
            setTopToFriend(false)
        }
        // Posts a conversation update on every call, including the cached pass from
        // getRoomSetting.
        EventBus.getDefault().post(MessageEvent("chatFragment", "updateConversation", null))
    }

    /**
     * chooseType picks the setting: true for pin to top, false for do-not-disturb. The returned
     * record is cached, redrawn and pushed to the conversation list.
     */
    private fun setTopToFriend(chooseType: Boolean) {
        ChatInterface.setTopOrMute(
            friendInfo?.roomId,
            chooseType,
            object : BaseRequestCallback<RoomSettingRecords>() {
                override fun onSuccess(data: RoomSettingRecords) {
                    val record = RoomSettingHelper.saveRecord(friendInfo?.roomId ?: "", data)
                    setRoomSetting(record)
                    ConversationDao.updateConversation(data)
                    EventBusUtils.updateConversation()
                    EventBus.getDefault().post(MessageEvent("mainActivity", "agreeWithYou"))
                }
            })
    }

    private fun setUserInfo() {
        friendInfo?.run {
            // Only sex "1" shows the female icon; null, empty or any other value shows the male
            // icon.
            if (!sex.isNullOrEmpty() && sex == "1") {
                ivGender.setImageResource(R.drawable.ic_female_17dp)
            } else {
                ivGender.setImageResource(R.drawable.ic_male_17dp)
            }
        }
    }

    private fun showClearDialog() {
        DialogHelper.showSimpleDialog(
            this,
            getString(R.string.clear_all_information),
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                // Clearing runs only after the user confirms, and the dialog is dismissed first.
                clearChatRecorder()
            },
            true
        ).show()
    }

    private fun showDeleteDialog() {
        DialogHelper.showSimpleDialog(
            this,
            getString(R.string.do_you_want_to_delete_the_contact),
            DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss();deleteLinkman() },
        ).show()
    }

    private fun startCryptoChatActivity(): Boolean {
        // Disables the button so repeated taps cannot start parallel setups; only the failure path
        // turns it back on.
        llStartSecretChat.isEnabled = false
        showLoadingPromptView()
        // With no crypto room yet, the server is asked to set one up. With an existing room, the
        // chat opens straight away.
        if (friendInfo?.cryptoRoomId.isNullOrBlank()) {
            CryptoInterface.beforeEndToEndChat(
                friendInfo?.friend_id,
                object : BaseRequestCallback<FriendCryptoResponse>() {
                    override fun onFailure(code: Int?, msg: String?) {
                        super.onFailure(code, msg)
                        dismissPromptView()
                        llStartSecretChat.isEnabled = true
                        ToastUtils.getInstance().shortToast(getString(R.string.initiation_failure))
                    }

                    override fun onSuccess(data: FriendCryptoResponse) {
                        dismissPromptView()
                        friendInfo?.cryptoRoomId = data.enctryptRoomId
                        // Stores the whole key response as JSON and saves the record before
                        // isEncrypted is set, so the saved copy does not carry that flag.
                        friendInfo?.publicKeyJson = Gson().toJson(data)
                        friendInfo?.replaceSave()
                        friendInfo?.isEncrypted = true
                        // Records the friend's identity key against the current user's id.
                        IdentityHelper.saveIdentity(
                            this@FriendInfoActivity,
                            this@FriendInfoActivity.friendInfo?.friend_id,
                            AppSharePre.getId(),
                            data.identityKey
                        )
                        MyApplication.closeActivityExceptMain()
                        friendInfo?.let {
                            ChatActivity.start(this@FriendInfoActivity, it)
                        }
                    }
                })
        } else {
            friendInfo?.isEncrypted = true
            MyApplication.closeActivityExceptMain()
            // Returns true only when friendInfo is null here; every other path returns false. The
            // caller in onClick ignores the result.
            val info = friendInfo ?: return true
            ChatActivity.start(this, info)
        }
        return false
    }

    companion object {
        /**
         * The remark screen is also started with request code 1, so onActivityResult receives its
         * result through this constant.
         */
        const val FRIEND_INFO_REQUEST_CODE = 1
        fun initIntent(context: Context, friendInfo: FriendInfo): Intent {
            return Intent(context, FriendInfoActivity::class.java).putExtra("friendInfoList", friendInfo)
        }

        fun start(
            context: Activity,
            info: FriendInfo?,
        ) {
            // A null info starts nothing.
            context.startActivityForResult(initIntent(context, info ?: return), FRIEND_INFO_REQUEST_CODE)
        }

        fun start(
            context: Activity,
            friendInfo: FriendInfo,
            type: Int,
            messageList: List<CallLog>,
        ) {
            context.startActivityForResult(
                initIntent(
                    context,
                    friendInfo
                ).putExtra(
                    "type",
                    type
                ).putExtra("messageList", messageList as Serializable),
                FRIEND_INFO_REQUEST_CODE
            )
        }

        const val NEW_CHAT = 1
    }

    override fun initView() {
        // Must run first: findData and isOtherType read friendInfo lazily on their first access
        // below.
        friendInfo =
            intent.getSerializableExtra("friendInfoList") as FriendInfo
        // The encryption flag from the intent is kept, because the stored record loaded next may
        // carry a different value.
        val friendEncrypted = friendInfo?.isEncrypted
        if (findData != null) friendInfo = friendInfo?.findFirstData()
        // Puts the intent's flag back onto the chosen record; null becomes false.
        friendInfo?.isEncrypted = friendEncrypted == true
        isCryptoHide()
        userInfo = AppSharePre.getPersonalInfo()
        // A saved friend refreshes from the server and shows call logs. A stranger gets the
        // add-friend layout. Other-type rooms fetch room settings only for the file assistant.
        if (!isOtherType) {
            if (findData != null) {
                setUserInfo()
                getFriendInfo()
                getRoomSetting()
                setPhoneRecorde()
            } else {
                setUserInfo()
                initTmpType()
            }
        } else {
            initOtherType()
            if (GenerateRecordUtils.isFileAssistant(friendInfo?.roomId)) {
                getRoomSetting()
            }
        }
        loadData()
        tvEncryptionVerification.setOnClickListener(this)
        friend_info_ll_remark.setOnClickListener(this)
        friend_info_ll_recorder.setOnClickListener(this)
        friend_info_ll_file.setOnClickListener(this)
        friend_info_ll_delete.setOnClickListener(this)
        ivFriendGroup.setOnClickListener(this)
        friend_info_ll_clear.setOnClickListener(this)
        tvReport.setOnClickListener(this)
        friend_info_tv_phone.setOnClickListener(this)
        ivCryptoMessage.setOnClickListener(this)
        // Bound last, after loadData, from whichever blacklist flag is current.
        blackListSwitch()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The remark screen returns result code 2 with an updated FriendInfo; only showname and
        // nickname are copied.
        if (requestCode == FRIEND_INFO_REQUEST_CODE && resultCode == 2) {
            val info = data?.getSerializableExtra("friendInfoList") as FriendInfo
            friendInfo?.showname = info.showname
            friendInfo?.nickname = info.nickname
            // A cleared nickname blanks the remark line but leaves the title and nick text as they
            // were.
            if (!friendInfo?.nickname.isNullOrEmpty()) {
                friend_info_tv_remark.text = friendInfo?.nickname
                setTitle(friendInfo?.showname?.formatUserName(this, friendInfo?.roomId))
                friend_info_tv_nick.text =
                    friendInfo?.showname?.formatUserName(this, friendInfo?.roomId)
            } else friend_info_tv_remark.text = ""
        }
    }

    override fun onBackPressed() {
        // Only a stored friend is saved and returned with result code 1, along with the
        // clear-history flag. For a stranger the screen just finishes with no result.
        if (findData != null) {
            saveDataInDatabase()
            val intent = Intent()
            intent.putExtra("friendInfoList", friendInfo)
            intent.putExtra("is_clear_record", isClearRecord)
            setResult(1, intent)
        }
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvReport -> GroupComplaintActivity.start(this, friendInfo?.friend_id, 0)
            R.id.friend_info_ll_remark -> {
                val intent = Intent(this, AlertRemarkActivity::class.java)
                intent.putExtra("friendInfoList", friendInfo)
                startActivityForResult(intent, 1)
            }
            //群组好友
            R.id.ivFriendGroup ->
                if (friendInfo?.isEncrypted == true) {
                    // Encrypted sessions open the crypto group list, others the contact chooser.
                    // Both require friendInfo to be non-null.
                    CryptoGroupListActivity.start(this, friendInfo!!)
                } else {
                    ChooseLinkmanActivity.start(this, friendInfo!!)
                }

            R.id.friend_info_ll_recorder -> {
                val intent = Intent(this, SearchHistoryActivity::class.java)
                intent.putExtra("roomId", friendInfo?.roomId)
                intent.putExtra("friendInfo", friendInfo)
                intent.putExtra("type", 1)
                startActivity(intent)
            }
            R.id.friend_info_ll_file -> {
                val intent = Intent(this, ChatFileActivity::class.java)
                intent.putExtra("type", 1)
                intent.putExtra("friendInfo", friendInfo)
                startActivity(intent)
            }
            R.id.friend_info_ll_delete -> {
                showDeleteDialog()
            }
            R.id.friend_info_ll_clear -> {
                showClearDialog()
            }
            R.id.friend_info_tv_phone -> {
                // Copies the mobile number, even when the uid is what the line shows. Nothing is
                // copied when there is no mobile.
                if (!TextUtils.isEmpty(friendInfo?.mobile)) {
                    if ((friendInfo?.mobile ?: 0.toString()).isNotEmpty()) {
                        val clipboardManager = this@FriendInfoActivity.getClipboardManager()
                        clipboardManager?.setPrimaryClip(
                            ClipData.newPlainText(
                                null,
                                friendInfo?.mobile ?: 0.toString()
                            )
                        )
                        ToastUtils.getInstance()
                            .shortToast(getString(R.string.successful_copy))
                    }
                }
            }
            R.id.ivCryptoMessage -> {
                // CommonHelper decides, using the current encryption flag, whether to go on; on
                // success the encrypted chat is set up or opened.
                CommonHelper.cryptoSettingCallback(
                    this,
                    object : Callback() {
                        override fun onSuccess() {
                            startCryptoChatActivity()
                        }
                    },
                    friendInfo?.isEncrypted
                )
            }
            R.id.tvEncryptionVerification -> {
                VerifyIdentityActivity.start(this,friendInfo)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_info)
    }

    /**
     * Requests the audio permission set and starts an audio call only if every permission is
     * granted; the subscription is not kept.
     */
    @SuppressLint("CheckResult")
    fun phoneClicked(view:View)  {
        rxPermissions
            .request(*Constants.AUDIO_PERMISSIONS)
            .subscribe {
                if (it) {
                    sendVideoCalls("audio")
                } else {
                    ToastUtils.getInstance()
                        .shortToast(getString(R.string.please_grant_voice_permission))
                }
            }
    }

    fun messageClicked(view: View) {
        // Always opens the plain, non-encrypted chat. Any open chat screen is closed first, and
        // this screen finishes after the new chat starts.
        friendInfo?.isEncrypted = false
        MyApplication.closeChatActivity()
        friendInfo?.let {
            ChatActivity.start(this@FriendInfoActivity, it)
            finish()
        }
    }

    /**
     * Same flow as phoneClicked, but with the camera and audio set from MANDATORY_PERMISSIONS and
     * a video call.
     */
    @SuppressLint("CheckResult")
    fun videoClicked(view:View){
        rxPermissions
            .request(*Constants.MANDATORY_PERMISSIONS)
            .subscribe {
                if (it) {
                    sendVideoCalls("video")
                } else {
                    ToastUtils.getInstance()
                        .shortToast(getString(R.string.please_agree_camera_permissions))
                }
            }
    }
}
