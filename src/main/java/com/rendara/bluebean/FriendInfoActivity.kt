/*
 * Shows a contact's profile screen for a FriendInfo passed in the intent under "friendInfoList".
 * From it the user can place calls, edit the remark, browse history and files, block, report or
 * delete the contact, or clear the chat. initView picks one of three setups: a contact found in
 * DataHelper.friendMap gets its profile and room settings refreshed from the server, an unknown
 * user gets only an add-friend button, and a room that GenerateRecordUtils counts as the other
 * type has most actions hidden. Network callbacks and onActivityResult mutate the one shared
 * friendInfo object, which is saved and returned as the result on back press.
 */
package com.rendara.bluebean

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
import android.widget.ImageView
import android.widget.TextView

import application.MyApplication

import base.BaseToolbarActivity

import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.getClipboardManager
import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.common.net.CryptoInterface
import com.rendara.aillo.common.net.FriendInterface
import com.rendara.aillo.common.signal.crypto.IdentityHelper
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.EventBusUtils
import com.rendara.aillo.common.utils.GenerateRecordUtils
import com.rendara.aillo.common.utils.PictureHelper
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.utils.TrendsUtils
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.RoomSettingRecords
import com.rendara.aillo.core.database.dao.CallLogDao
import com.rendara.aillo.core.database.dao.ConversationDao
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.database.dao.RoomSettingHelper
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.AddFriendBean
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.RtcModel
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.response.FriendCryptoResponse
import com.rendara.aillo.core.response.TrendsPhotoResponse

import helper.ChatHelper
import helper.ChatInterface
import helper.DataHelper
import helper.GroupInterface
import helper.TrendsInterface

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_friend_info.*

import org.greenrobot.eventbus.EventBus

class FriendInfoActivity : BaseToolbarActivity(), View.OnClickListener {
    /**
     * Created on first use and bound to this activity, so permission requests are tied to its
     * lifecycle.
     */
    private val rxPermissions: RxPermissions by lazy { RxPermissions(this) }
    /**
     * Set from the intent in initView and possibly replaced by findFirstData(). Every other method
     * reads it with ?. and tolerates null, except the !! uses in findData and the trends click.
     */
    private var friendInfo: FriendInfo? = null
    /**
     * Lazy, so it is evaluated on its first read. In initView that read happens after friendInfo
     * is assigned. Reading it earlier would pass a null roomId.
     */
    private val isOtherType by lazy { GenerateRecordUtils.isOtherType(friendInfo?.roomId) }
    /**
     * Set by clearChatRecorder and sent back on back press, so the caller learns that the history
     * was cleared.
     */
    private var isClearRecord = false
    /**
     * Replaced with a new Dialog every time loadData runs initLoadingDialog.
     */
    private var progressDialog: Dialog? = null
    /**
     * Read once in initView. Its token becomes the sender of outgoing call models.
     */
    private var userInfo: UserInfo? = null
    /**
     * A non-null value marks the user as an existing contact. It is computed once, so later
     * changes to the map are not seen, and the !! throws if the map or friendInfo is null on first
     * read.
     */
    private val findData by lazy {
        DataHelper.friendMap!![friendInfo!!.friend_id]
    }

    /**
     * The order matters here: the intent is read first, then friendInfo may be swapped for the
     * stored contact, then the encryption flag is restored, rows are hidden, and only after that
     * is one of the three setups chosen.
     */
    override fun initView() {
        setTitle(getString(R.string.friend_info))
        friend_info_ll_trend.visibility = View.GONE

        // The cast to a non-null FriendInfo throws if the extra is missing.
        friendInfo = intent.getSerializableExtra("friendInfoList") as FriendInfo
        val isEncrypted = friendInfo?.isEncrypted
        if (findData != null) {
            friendInfo = friendInfo?.findFirstData()
        }
        friendInfo?.isEncrypted = isEncrypted == true
        isCryptoHide()

        userInfo = AppSharePre.getPersonalInfo()
        // Known contact in a normal room: fetch the profile and room settings. Unknown user:
        // add-friend layout. Other type: hide actions, and load room settings only for the file
        // assistant room.
        if (!isOtherType) {
            if (findData != null) {
                getFriendInfo()
                getRoomSetting()
            } else {
                initTmpType()
            }
        } else {
            initOtherType()
            if (GenerateRecordUtils.isFileAssistant(friendInfo?.roomId)) {
                getRoomSetting()
            }
        }
        // Runs at once with the local data. getFriendInfo calls it again when fresh data arrives.
        loadData()

        friend_info_ll_trend.setOnClickListener(this)
        tvEncryptionVerification.setOnClickListener(this)
        friend_info_ll_remark.setOnClickListener(this)
        friend_info_ll_recorder.setOnClickListener(this)
        friend_info_ll_file.setOnClickListener(this)
        friend_info_ll_delete.setOnClickListener(this)
        friend_info_ll_clear.setOnClickListener(this)
        tvReport.setOnClickListener(this)
        friend_info_tv_phone.setOnClickListener(this)
        // Sets the blacklist switch from the local flag before any server reply arrives.
        blackListSwitch()
    }

    /**
     * Layout for a user who is not in the friend map. Calls, actions, delete and clear are hidden,
     * and the add-friend button instead passes id, avatar, sex and name to FriendVerifyActivity.
     */
    private fun initTmpType() {
        group_call_oper.visibility = View.GONE
        ll_action.visibility = View.GONE
        friend_info_ll_delete.visibility = View.GONE
        friend_info_ll_clear.visibility = View.GONE
        tv_add_friend.visibility = View.VISIBLE
        // 20dp bottom padding, converted to pixels by DisplayUtils.
        friend_info_tv_phone.setPadding(0, 0, 0, DisplayUtils.dp2px(this, 20F))
        tv_add_friend.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bean = AddFriendBean()
                bean.id = this@FriendInfoActivity.friendInfo?.friend_id
                bean.avatar = this@FriendInfoActivity.friendInfo?.avatar
                bean.sex = this@FriendInfoActivity.friendInfo?.sex
                bean.name = this@FriendInfoActivity.friendInfo?.name
                FriendVerifyActivity.start(this@FriendInfoActivity, bean)
            }
        })
    }

    /**
     * initView only calls this when isOtherType is true, so from there fileAssistants is true and
     * every listed row becomes GONE.
     */
    private fun initOtherType() {
        val fileAssistants = isOtherType
        group_call_oper.visibility = if (fileAssistants) View.GONE else View.VISIBLE
        friend_info_ll_trend.visibility = if (fileAssistants) View.GONE else View.VISIBLE
        friend_info_ll_remark.visibility = if (fileAssistants) View.GONE else View.VISIBLE
        llBlackSwitch.visibility = if (fileAssistants) View.GONE else View.VISIBLE
        tvReport.visibility = if (fileAssistants) View.GONE else View.VISIBLE
        friend_info_ll_delete.visibility = if (fileAssistants) View.GONE else View.VISIBLE
    }

    /**
     * Hides the remark, history, file, blacklist, report and delete rows for encrypted chats and
     * shows the identity verification entry. It never makes those rows visible again.
     */
    private fun isCryptoHide() {
        if (friendInfo?.isEncrypted == true) {
            friend_info_ll_remark.visibility = View.GONE
            friend_info_ll_recorder.visibility = View.GONE
            friend_info_ll_file.visibility = View.GONE
            llBlackSwitch.visibility = View.GONE
            tvReport.visibility = View.GONE
            friend_info_ll_delete.visibility = View.GONE
            tvEncryptionVerification.visibility = View.VISIBLE
        }
    }

    /**
     *  黑名单
     */
    private fun blackListSwitch() {
        // The flag is stored as a string. Only the exact value "true" checks the switch, and null
        // or any other value leaves it unchecked.
        val blackFlag = friendInfo?.blacklistFlag ?: ""
        switchBlacklist.isChecked = blackFlag == "true"
        // The handler flips isChecked back, then asks the server. The shown state is finally set
        // by blackListSwitch in joinTheBlacklist's success callback. Each call replaces the
        // previous click listener.
        switchBlacklist.setOnClickListener {
            switchBlacklist.isChecked = !switchBlacklist.isChecked
            joinTheBlacklist()
        }
    }

    /**
     * Both the top switch and the mute switch call this, with true and false respectively. On
     * success the returned settings are saved under this roomId, the conversation list is
     * refreshed, and an "agreeWithYou" event is posted to the main activity.
     */
    private fun setTopToFriend(top: Boolean) {
        ChatInterface.setTopOrMute(friendInfo?.roomId, top, object : BaseRequestCallback<RoomSettingRecords>() {
            override fun onSuccess(data: RoomSettingRecords) {
                data.roomId = friendInfo?.roomId
                data.replaceSave()
                EventBusUtils.updateConversation()
                EventBus.getDefault().post(MessageEvent("mainActivity", "agreeWithYou"))
            }
        })
    }

    /**
     * Copies only avatar, mobile, dialCode, blacklistFlag and uid from the server copy, so name
     * and remark keep their local values. A null friend_id is sent as an empty string, and a
     * failure shows the server message.
     */
    private fun getFriendInfo() {
        FriendInterface.getFriendInfo(friendInfo?.friend_id ?: "", object : BaseRequestCallback<FriendInfo>() {
            override fun onSuccess(t: FriendInfo) {
                friendInfo?.avatar = t.avatar
                friendInfo?.mobile = t.mobile
                friendInfo?.dialCode = t.dialCode
                friendInfo?.blacklistFlag = t.blacklistFlag
                friendInfo?.uid = t.uid
                ConversationDao.updateConversationBlack(friendInfo)
                // The callback may arrive after the screen is finishing, so the avatar is loaded
                // only while the view exists and the activity is alive.
                if (friend_info_civ_head != null && !isFinishing) {
                    PictureHelper.loadImageAvatar(friendInfo?.avatar, friend_info_civ_head)
                }
                switchBlacklist.setOnCheckedChangeListener(null)
                blackListSwitch()
                // Rebinds the texts so a newly received uid or mobile replaces what the first
                // loadData showed.
                loadData()
            }

            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                ToastUtils.getInstance().shortToast(message)
            }
        })
    }

    /**
     * Shows the locally cached settings first, then the server copy once it is saved. The switches
     * can therefore change twice.
     */
    private fun getRoomSetting() {
        setRoomSetting(RoomSettingHelper.getRoomSetting(friendInfo?.roomId ?: ""))
        GroupInterface.getRoomSetting(friendInfo?.roomId, object : BaseRequestCallback<RoomSettingRecords>() {
            override fun onSuccess(data: RoomSettingRecords) {
                data.roomId = friendInfo?.roomId
                data.replaceSave()
                setRoomSetting(data)
            }
        })
    }

    /**
     * Null records are ignored. Only the exact strings "true" and "false" move a switch, and any
     * other value leaves it as it was.
     */
    private fun setRoomSetting(records: RoomSettingRecords?) {
        records?.let {
            if (it.topFlag == "false") {
                friend_info_istop.setChecked(false)
            } else if (it.topFlag == "true") {
                friend_info_istop.setChecked(true)
            }
            if (it.shieldFlag == "false") {
                friend_info_disturb.setChecked(false)
            } else if (it.shieldFlag == "true") {
                friend_info_disturb.setChecked(true)
            }
            friend_info_istop.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Inverts the shown state and sends the request without waiting for the reply.
                    friend_info_istop.setChecked(friend_info_istop.isChecked.not())
                    setTopToFriend(true)
                }
            })
            friend_info_disturb.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    friend_info_disturb.setChecked(friend_info_disturb.isChecked.not())
                    setTopToFriend(false)
                }
            })
            // Posted on every call, including the first call made with the cached settings.
            EventBus.getDefault().post(MessageEvent("chatFragment", "updateConversation", null))
        }
    }

    /**
     * Fills the name, remark, ID or phone, and the avatar. The nick label is set to showname but
     * only when name is non-empty. The remark is cleared when empty, so a stale value does not
     * remain after a reload.
     */
    private fun loadData() {
        if (!TextUtils.isEmpty(friendInfo?.name)) {
            friend_info_tv_nick.text = friendInfo?.showname
        }
        if (!TextUtils.isEmpty(friendInfo?.nickname)) {
            friend_info_tv_remark.text = friendInfo?.nickname
        } else {
            friend_info_tv_remark.text = ""
        }
        // uid wins over phone. uid "123" shows "ID：123". With no uid, dialCode "86" and mobile
        // "5551234" show "+86\t5551234". With neither, the text is left unchanged.
        if (!TextUtils.isEmpty(friendInfo?.uid)) {
            val uid = "ID：" + friendInfo?.uid
            friend_info_tv_phone.text = uid
        } else if (!TextUtils.isEmpty(friendInfo?.mobile)) {
            if (!TextUtils.isEmpty(friendInfo?.dialCode)) {
                val mobile = "+" + friendInfo?.dialCode + "\t" + friendInfo?.mobile
                friend_info_tv_phone.text = mobile
            } else {
                friend_info_tv_phone.text = friendInfo?.mobile
            }
        }
        initLoadingDialog()
        if (friend_info_civ_head != null && !isFinishing) {
            loadAvatar(friend_info_civ_head, friendInfo?.avatar, friendInfo?.roomId ?: "")
        }
        // Opening the avatar full size and loading trend photos apply only to contacts that are
        // not the other type. "0" is passed when there is no avatar.
        if (!isOtherType) {
            friend_info_civ_head.setOnClickListener {
                BigImageActivity.launch(this, friend_info_civ_head, friendInfo?.avatar ?: "0")
            }
            loadTrendsImage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Supplies the layout whose synthetic views initView and the other methods use.
        setContentView(R.layout.activity_friend_info)
    }

    /**
     * Builds a loading dialog with a transparent window background and the loading text. It is not
     * shown in this method.
     */
    private fun initLoadingDialog() {
        progressDialog = Dialog(this, R.style.progress_dialog).apply {
            setContentView(R.layout.dialog_loading)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            findViewById<TextView>(R.id.dialog_tv_tips)?.setText(R.string.information_loading)
        }
    }

    /**
     * Public with a View parameter, the signature Android needs to bind it from a layout onClick
     * attribute. It starts an audio call only if the audio permissions are granted, and shows a
     * toast otherwise.
     */
    @SuppressLint("CheckResult")
    fun phoneClicked(view: View) {
        rxPermissions.request(*Constants.AUDIO_PERMISSIONS).subscribe(object : Consumer<Boolean> {
            override fun accept(t: Boolean?) {
                if (t!!) {
                    sendVideoCalls("audio")
                } else {
                    ToastUtils.getInstance().shortToast(this@FriendInfoActivity.getString(R.string.please_grant_voice_permission))
                }
            }
        })
    }

    /**
     * Same flow as phoneClicked, but with the mandatory permission set and a "video" call type.
     */
    @SuppressLint("CheckResult")
    fun videoClicked(view: View) {
        rxPermissions.request(*Constants.MANDATORY_PERMISSIONS).subscribe(object : Consumer<Boolean> {
            override fun accept(t: Boolean?) {
                if (t!!) {
                    sendVideoCalls("video")
                } else {
                    ToastUtils.getInstance().shortToast(this@FriendInfoActivity.getString(R.string.please_agree_camera_permissions))
                }
            }
        })
    }

    /**
     * Builds a single-chat call to one receiver, the friend_id or "0" if absent. Encrypted chats
     * use cryptoRoomId and others use roomId. The sender is the user's token from AppSharePre.
     */
    private fun getRtcModelParam(type: String): RtcModel {
        val receivers = ArrayList<String>()
        receivers.add(friendInfo?.friend_id ?: "0")
        val rtcModel = RtcModel()
        if (friendInfo?.isEncrypted == true) {
            rtcModel.roomId = friendInfo?.cryptoRoomId
        } else {
            rtcModel.roomId = friendInfo?.roomId
        }
        rtcModel.chatType = "single"
        rtcModel.type = type
        rtcModel.sender = userInfo?.token
        rtcModel.receivers = receivers
        rtcModel.chatType = "single"
        rtcModel.cmd = "call"
        return rtcModel
    }

    private fun sendVideoCalls(type: String) {
        VideoActivity.start(this, getRtcModelParam(type))
    }

    /**
     * Dispatches the row clicks registered in initView.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // The !! throws if friendInfo is null.
            R.id.friend_info_ll_trend -> FriendTrendsActivity.start(this, friendInfo!!.friend_id)
            R.id.friend_info_ll_remark -> {
                val intent = Intent(this, AlertRemarkActivity::class.java)
                intent.putExtra("friendInfoList", friendInfo)
                // onActivityResult handles the reply only when resultCode is 2.
                startActivityForResult(intent, FRIEND_INFO_REQUEST_CODE)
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
            R.id.friend_info_ll_delete -> showDeleteDialog()
            R.id.friend_info_ll_clear -> showClearDialog()
            R.id.tvEncryptionVerification -> VerifyIdentityActivity.start(this@FriendInfoActivity, friendInfo)
            R.id.tvReport -> GroupComplaintActivity.start(this, friendInfo?.friend_id, 0)
            // Copies the mobile number even when the row shows the ID. Nothing happens if mobile
            // is empty.
            R.id.friend_info_tv_phone -> if (!TextUtils.isEmpty(friendInfo?.mobile)) {
                val copyStr = friendInfo?.mobile ?: "0"
                if (copyStr.isNotEmpty()) {
                    getClipboardManager(this)?.setPrimaryClip(ClipData.newPlainText(null, copyStr))
                    ToastUtils.getInstance().shortToast(getString(R.string.successful_copy))
                }
            }
        }
    }

    /**
     *  开始加密聊天
     */
    private fun startCryptoChatActivity(): Boolean {
        // Disables the button and shows the prompt first. They are restored only on failure,
        // because success leaves the screen.
        llStartSecretChat.isEnabled = false
        showLoadingPromptView()
        // With no crypto room yet, the server creates one. Its room id and response JSON are saved
        // on the contact, the identity key is stored, other activities are closed and the chat
        // opens. With an existing room, the chat opens directly.
        if (friendInfo?.cryptoRoomId.isNullOrBlank()) {
            CryptoInterface.beforeEndToEndChat(friendInfo?.friend_id, object : BaseRequestCallback<FriendCryptoResponse>() {
                override fun onSuccess(data: FriendCryptoResponse) {
                    dismissPromptView()
                    friendInfo?.cryptoRoomId = data.enctryptRoomId
                    friendInfo?.publicKeyJson = Gson().toJson(data)
                    friendInfo?.replaceSave()
                    friendInfo?.isEncrypted = true
                    IdentityHelper.saveIdentity(this@FriendInfoActivity, friendInfo?.friend_id, AppSharePre.getId(), data.identityKey)
                    MyApplication.closeActivityExceptMain()
                    friendInfo?.let { ChatActivity.start(this@FriendInfoActivity, it) }
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    dismissPromptView()
                    llStartSecretChat.isEnabled = true
                    ToastUtils.getInstance().shortToast(this@FriendInfoActivity.getString(R.string.initiation_failure))
                }
            })
        } else {
            friendInfo?.isEncrypted = true
            MyApplication.closeActivityExceptMain()
            // Returns true only when friendInfo is null. Both the async branch and a normal start
            // return false.
            friendInfo?.let { ChatActivity.start(this@FriendInfoActivity, it) } ?: return true
        }
        return false
    }

    /**
     * The request carries only the friend id, not the wanted state. Success stores the returned
     * flag, or "false" if it is null, then saves it, updates the conversation's blacklist state
     * and rebinds the switch.
     */
    private fun joinTheBlacklist() {
        FriendInterface.updateBlackList(friendInfo?.friend_id ?: "", object : BaseRequestCallback<FriendInfo>() {
            override fun onSuccess(data: FriendInfo) {
                friendInfo?.blacklistFlag = data.blacklistFlag ?: "false"
                friendInfo?.replaceSave()
                ConversationDao.updateConversationBlack(friendInfo)
                EventBusUtils.updateConversation()
                blackListSwitch()
            }

            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                ToastUtils.getInstance().shortToast(message)
            }
        })
    }

    /**
     * Requests page 1 with 5 photos. Each ll_img child whose index is below the row count gets the
     * first URL of that row's fileUrl list and becomes visible. Children beyond the row count keep
     * their visibility, and a null rows list throws.
     */
    private fun loadTrendsImage() {
        TrendsInterface.photosRequest(1, 5, friendInfo?.friend_id.toString(), object : BaseRequestCallback<TrendsPhotoResponse>() {
            override fun onSuccess(data: TrendsPhotoResponse) {
                for (i in 0..ll_img.childCount - 1) {
                    if (i < data.rows!!.size) {
                        Glide.with(this@FriendInfoActivity).load(TrendsUtils.getUrlList(data.rows!![i].fileUrl)[0])
                                .centerCrop().into(ll_img.getChildAt(i) as ImageView)
                        ll_img.getChildAt(i).visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     *  删除联系人
     */
    private fun deleteLinkman() {
        // Sends a DELETE for this friend id and reads "status" and "message" from the JSON body.
        // Only status 200 triggers the local cleanup. Any other status shows the message and keeps
        // the contact.
        showLoadingPromptView()
        OkGo.delete<String>("https://api.service.example/friend_netty/deleteFriend?friendId=" + friendInfo?.friend_id).execute(object : StringCallback() {
            override fun onSuccess(response: Response<String>) {
                val jsonObject = JSONObject.parseObject(response.body())
                val message = jsonObject.getString("message")
                val status = jsonObject.getInteger("status")
                if (status == 200) {
                    // Database work runs off the main thread. Data is removed for both the plain
                    // room and the crypto room, when present, before the contact is marked
                    // deleted.
                    doAsync {
                        friendInfo?.roomId?.let {
                            MessageDao.clearMessage(it)
                            ConversationDao.deleteConversation(it)
                            CallLogDao.delete(it)
                        }
                        friendInfo?.cryptoRoomId?.let {
                            MessageDao.clearMessage(it)
                            ConversationDao.deleteConversation(it)
                            CallLogDao.delete(it)
                        }
                        friendInfo?.delFlag = "true"
                        friendInfo?.replaceSave()
                        EventBusUtils.updateConversation()
                        EventBus.getDefault().post(MessageEvent("mainActivity", "agreeWithYou"))
                        // The prompt and activity calls must run on the UI thread, so they are
                        // posted back once the cleanup is done.
                        runOnUiThread(Runnable {
                            dismissPromptView()
                            MyApplication.closeActivityExceptMain()
                        })
                    }
                } else {
                    dismissPromptView()
                    ToastUtils.getInstance().shortToast(message)
                }
            }

            override fun onError(response: Response<String>) {
                super.onError(response)
                // A transport error only hides the prompt and shows no message.
                dismissPromptView()
            }
        })
    }

    /**
     * Deletion starts only after the user confirms.
     */
    private fun showDeleteDialog() {
        DialogHelper.showSimpleDialog(this, getString(R.string.do_you_want_to_delete_the_contact),
                DialogInterface.OnClickListener { dialog, which ->
                    dialog?.dismiss()
                    deleteLinkman()
                }).show()
    }

    /**
     * Clearing starts only after the user confirms.
     */
    private fun showClearDialog() {
        DialogHelper.showSimpleDialog(this, getString(R.string.clear_all_information),
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    clearChatRecorder()
                }, true).show()
    }

    /**
     * Deletes the messages of the crypto room when encrypted, otherwise those of the plain room.
     */
    private fun clearChatRecorder() {
        if (friendInfo?.isEncrypted == true) {
            ChatHelper.deleteMessage(friendInfo?.cryptoRoomId)
        } else {
            ChatHelper.deleteChatMessage(friendInfo?.roomId)
        }
        val conversation = Conversation()
        conversation.content = ""
        // Blanks the preview content of the conversation row that matches the plain roomId, even
        // in the encrypted case.
        conversation.updateAll("roomId=?", friendInfo?.roomId)
        EventBus.getDefault().post(MessageEvent("chatActivity", "clearRecoder"))
        EventBusUtils.updateConversation()
        if (friendInfo?.isEncrypted == true) {
            // For encrypted chats, a system message is added to the emptied crypto room, stamped
            // with the current time.
            ChatHelper.createCryptoSystemMessage(friendInfo?.cryptoRoomId, friendInfo?.friend_id
                    ?: "", System.currentTimeMillis())
        }
        isClearRecord = true
    }

    /**
     * Only known contacts save the object and return result code 1, with the updated contact and
     * the clear flag. Other users just finish with no result set.
     */
    override fun onBackPressed() {
        if (findData != null) {
            saveDataInDatabase()
            val intent = Intent()
            intent.putExtra("friendInfoList", friendInfo)
            intent.putExtra("is_clear_record", isClearRecord)
            setResult(1, intent)
        }
        finish()
    }

    private fun saveDataInDatabase() {
        friendInfo?.updateSave()
    }

    /**
     * Handles only the remark editor's reply with resultCode 2. A null data intent makes the cast
     * throw. An empty remark clears the label but keeps the old title and nick, while a non-empty
     * one updates both to showname.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FRIEND_INFO_REQUEST_CODE && resultCode == 2) {
            val newfriendInfo = data?.getSerializableExtra("friendInfoList") as FriendInfo
            friendInfo?.showname = newfriendInfo.showname
            friendInfo?.nickname = newfriendInfo.nickname
            if (friendInfo?.nickname.isNullOrEmpty()) {
                friend_info_tv_remark.text = ""
            } else {
                friend_info_tv_remark.text = friendInfo?.nickname
                this.title = friendInfo?.showname
                friend_info_tv_nick.text = friendInfo?.showname
            }
        }
    }

    companion object {
        const val NEW_CHAT = 1
        /**
         * Used both to launch this screen and to launch the remark editor from it.
         */
        const val FRIEND_INFO_REQUEST_CODE = 1

        /**
         * A null contact is ignored silently.
         */
        fun start(context: Activity, friendInfo: FriendInfo?) {
            if (friendInfo == null) return
            context.startActivityForResult(initIntent(context, friendInfo), FRIEND_INFO_REQUEST_CODE)
        }

        fun initIntent(context: Context, friendInfo: FriendInfo): Intent {
            return Intent(context, FriendInfoActivity::class.java)
                    .putExtra("friendInfoList", friendInfo)
        }

        /**
         * Adds a "type" extra that this activity does not read.
         */
        fun start(context: Activity, friendInfo: FriendInfo, type: Int) {
            context.startActivityForResult(initIntent(context, friendInfo)
                    .putExtra("type", type), FRIEND_INFO_REQUEST_CODE)
        }
    }
}
