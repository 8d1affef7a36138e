/*
 * Shows one contact's profile, built from a FriendInfo passed as a serializable extra, and lets
 * the user copy the phone number, edit a remark, block, report, delete, or start an audio or video
 * call. initView reads the extra; for a contact not flagged deleted it also fetches fresh profile
 * data and room settings from the server, then fills the views through loadData. The friendInfo
 * field is the state every handler reads and changes. Server callbacks copy results into it,
 * persist it and post EventBus messages so conversation lists refresh. Back press saves friendInfo
 * and returns it to the caller.
 */
package com.evnovik.im.activity

import com.evnovik.im.R
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evnovik.im.base.BaseToolbarActivity

import com.alibaba.fastjson.JSONObject
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.getClipboardManager
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.database.dao.CallLogDao
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.multirtc.MultiVideoActivity
import com.rendara.lib_rtc.rtcws.model.User

import com.evnovik.im.application.MyApplication

import com.evnovik.im.common.utils.GroupInterface

import kotlinx.android.synthetic.main.activity_contact_info.*

import org.greenrobot.eventbus.EventBus

/**
 * 联系人详情
 */
class ContactInfoActivity : BaseToolbarActivity(), View.OnClickListener {

    /**
     * Builds the launch intent; the extra key "friendInfoList" must match the key read in initView
     * and onActivityResult and written in onBackPressed.
     */
    companion object {
        fun initIntent(context: Context,friendInfo: FriendInfo): Intent {
            return Intent(context, ContactInfoActivity::class.java).putExtra("friendInfoList",friendInfo)
        }

        /**
         * Does nothing when friendInfo is null, so callers need no null check of their own.
         */
        fun start(context: Context, friendInfo:FriendInfo?){
            if(friendInfo == null) return
            context.startActivity(initIntent(context,friendInfo))
        }
    }

    /**
     * Current contact: replaced in initView, changed field by field by server callbacks and the
     * remark screen's result, and handed back on back press.
     */
    private var friendInfo: FriendInfo? = null
    private var progressDialog: Dialog? = null
    /**
     * Lazy, so RxPermissions is created only when a call button is first pressed.
     */
    private val rxPermissions by lazy { RxPermissions(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_info)
    }

    override fun initView() {
        setTitle(getString(R.string.friend_info))
        // The cast throws if the extra is missing or is not a FriendInfo; start and initIntent
        // always put one in.
        friendInfo = intent.getSerializableExtra("friendInfoList") as FriendInfo
        switchBlacklist.setOverrideColor(ContextCompat.getColor(this,R.color.color_65c466))
        // A contact whose delFlag is exactly "true" gets the remark, block and delete rows hidden
        // and no server refresh, so only the data from the intent is shown.
        if(friendInfo?.delFlag == "true"){
            friend_info_ll_remark.visibility = View.GONE
            llBlackSwitch.visibility = View.GONE
            friend_info_ll_delete.visibility = View.GONE
        }else{
            // Replaces the intent copy with whatever findFirstData returns; if that is null the
            // field becomes null and later handlers fall back to their defaults.
            friendInfo = friendInfo?.findFirstData()?:null
            // userInfo is read here only for the sender token in getRtcModelParam.
            userInfo = AppSharePre.getPersonalInfo()
            getFriendInfo()
            getRoomSetting()
        }
        // Runs once now with the data on hand, and again from getFriendInfo's success callback
        // after the server fields are copied in.
        loadData()


        friend_info_ll_remark.setOnClickListener(this)
        friend_info_ll_delete.setOnClickListener(this)
        tvReport.setOnClickListener(this)
        friend_info_tv_phone.setOnClickListener(this)

        blackListSwitch()
    }

    private fun getFriendInfo() {
        // A missing friend_id is sent as an empty string rather than skipping the request.
        FriendInterface.getFriendInfo(friendInfo?.friend_id ?:"",object : BaseRequestCallback<FriendInfo>(){
            override fun onSuccess(t: FriendInfo) {
                // Only these six fields are copied onto the existing object, so local ones such as
                // nickname, roomId and delFlag keep their values.
                friendInfo?.showname = t.showname
                friendInfo?.avatar = t.avatar
                friendInfo?.mobile = t.mobile
                friendInfo?.dialCode = t.dialCode
                friendInfo?.blacklistFlag = t.blacklistFlag
                friendInfo?.uid = t.uid
                ConversationDao.updateConversationBlack(friendInfo)

                // The view lookup and isFinishing check stop the avatar load when the reply
                // arrives after the screen has started closing.
                if(findViewById<RoundImageView>(R.id.friend_info_civ_head) != null && !isFinishing){
                    PictureHelper.loadImageAvatar(friendInfo?.avatar,friend_info_civ_head)
                }
                // The checked-change listener is cleared before blackListSwitch sets isChecked
                // from the new flag, so that programmatic change fires no listener.
                switchBlacklist.setOnCheckedChangeListener(null)
                blackListSwitch()
                loadData()
            }
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                ToastUtils.getInstance().shortToast(message)
            }
        })
    }

    private fun getRoomSetting() {
        // Applies the locally cached setting at once, then the server copy when it arrives; each
        // non-null result just posts a conversation refresh.
        setRoomSetting(RoomSettingHelper.getRoomSetting(friendInfo?.roomId ?:""))
        GroupInterface.getRoomSetting(friendInfo?.roomId, object : BaseRequestCallback<RoomSettingRecords>() {
            override fun onSuccess(t: RoomSettingRecords) {
                // The server record is stamped with this room id before replaceSave, so the cache
                // lookup by roomId above finds it next time.
                t.roomId = friendInfo?.roomId
                t.replaceSave()
                setRoomSetting(t)
            }
        })
    }

    /** 临时人员定制 */
    private fun initTmpType() {
        // Hides the call, block, report and delete actions and shows an add-friend button, which
        // opens FriendVerifyActivity with the id, avatar, sex and name copied into an
        // AddFriendBean.
        group_call_oper.visibility = View.GONE
        llBlackSwitch.visibility = View.GONE
        tvReport.visibility = View.GONE
        friend_info_ll_delete.visibility = View.GONE
        tv_add_friend.visibility = View.VISIBLE
        // Adds 20dp of bottom padding to the phone row, because the rows below it are hidden.
        friend_info_tv_phone.setPadding(0,0,0,DisplayUtils.dp2px(this,20f))
        tv_add_friend.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                val data = AddFriendBean().also {
                    it.id = friendInfo?.friend_id
                    it.avatar = friendInfo?.avatar
                    it.sex = friendInfo?.sex
                    it.name = friendInfo?.name
                }
                FriendVerifyActivity.start(this@ContactInfoActivity,data)
            }
        })
    }

    private fun loadData() {
        // The nick label is set from showname but only when name is non-empty; otherwise it keeps
        // its earlier text.
        if (!TextUtils.isEmpty(this.friendInfo?.name)) {
            friend_info_tv_nick.text = friendInfo?.showname
        }

        // An empty nickname clears the remark label, so a removed remark does not linger after a
        // reload.
        if (!TextUtils.isEmpty(this.friendInfo?.nickname)) {
            friend_info_tv_remark.text = friendInfo?.nickname
        }else{
            friend_info_tv_remark.text = ""
        }

        if (!TextUtils.isEmpty(this.friendInfo?.mobile)) {
            if (!TextUtils.isEmpty(this.friendInfo?.dialCode)) {
                // For example, dialCode "44" and mobile "7700900123" display as "+44", a tab, then
                // "7700900123"; an empty mobile leaves the label unchanged.
                val mobile = "+${friendInfo?.dialCode}\t${friendInfo?.mobile}"
                friend_info_tv_phone.text = mobile
            }else{
                friend_info_tv_phone.text = friendInfo?.mobile
            }
        }

        // A new loading dialog is built on every loadData call and replaces the previous
        // reference.
        initLoadingDialog()
        if(findViewById<RoundImageView>(R.id.friend_info_civ_head) != null && !isFinishing){
            // roomId is passed along with the avatar, as an empty string when absent.
            findViewById<RoundImageView>(R.id.friend_info_civ_head)?.loadAvatar(friendInfo?.avatar,friendInfo?.roomId?:"")
        }

        friend_info_civ_head.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // A missing avatar is passed to BigImageActivity as "0".
                val headUrl = friendInfo?.avatar ?: "0"
                BigImageActivity.launch(this@ContactInfoActivity, friend_info_civ_head,headUrl)
            }
        })
    }

    /** 拉黑 */
    private fun blackListSwitch() {
        // Only the exact string "true" counts as blocked; null or any other value shows the switch
        // off.
        val bk = when(friendInfo?.blacklistFlag){
            "true" -> true
            else -> false
        }
        switchBlacklist.isChecked = bk
        // The handler inverts isChecked right away so the switch does not settle on the clicked
        // state; joinTheBlacklist then calls blackListSwitch, which sets it from the server's
        // flag.
        switchBlacklist.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                switchBlacklist.isChecked = !switchBlacklist.isChecked
                joinTheBlacklist()
            }
        })
    }

    /**
     * The record's contents are not read; any non-null setting just posts an updateConversation
     * event for chatFragment.
     */
    private fun setRoomSetting(trst: RoomSettingRecords?) {
        if (trst != null) {
            EventBus.getDefault().post(MessageEvent("chatFragment", "updateConversation", null))
        }
    }

    private fun initLoadingDialog() {
        // Uses the progress_dialog style with a transparent window background and the loading text
        // as its tip.
        progressDialog = Dialog(this, R.style.progress_dialog)
        progressDialog?.setContentView(R.layout.dialog_loading)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        progressDialog?.findViewById<TextView>(R.id.dialog_tv_tips)?.setText(R.string.information_loading)
    }

    /**
     *  点击发起语音通话
     */
    fun phoneClicked(view: View) {
        // The spread passes the permission array as varargs; subscribe gets one combined Boolean,
        // true only when all are granted.
        rxPermissions.request(*Constants.AUDIO_PERMISSIONS).subscribe { granted: Boolean ->
            if (granted) {
                sendVideoCalls("audio")
            } else {
                ToastUtils.getInstance().shortToast(this@ContactInfoActivity.getString(R.string.please_grant_voice_permission))
            }
        }
    }

    /**
     *  点击发起视频通话
     */
    fun videoClicked(view: View) {
        rxPermissions.request(*Constants.MANDATORY_PERMISSIONS).subscribe { granted: Boolean ->
            if (granted) {
                sendVideoCalls("video")
            } else {
                ToastUtils.getInstance().shortToast(this@ContactInfoActivity.getString(R.string.please_agree_camera_permissions))
            }
        }
    }

    private fun sendVideoCalls(type: String) {
        friendInfo?.let {
            // friend_id must parse as a Long; toLong throws on non-numeric text.
            val user = User(it.friend_id.toLong(),it.name,it.avatar,it.dialCode,it.mobile,false)
            MultiVideoActivity.call(this,type, mutableListOf(user))
        }
    }


    private var userInfo: UserInfo? = null

    /**
     * Builds a single-chat call request: receivers holds only the friend id ("0" if absent),
     * sender is the current user's token and cmd is "call".
     */
    private fun getRtcModelParam(type: String): RtcModel {
        val receivers: MutableList<String> = ArrayList()
        receivers.add(friendInfo?.friend_id ?:"0")
        val videoChatParam = RtcModel()
        videoChatParam.roomId = friendInfo?.roomId
        videoChatParam.chatType = "single"
        videoChatParam.type = type
        videoChatParam.sender = userInfo?.token
        videoChatParam.receivers = receivers
        videoChatParam.chatType = "single"
        videoChatParam.cmd = "call"
        return videoChatParam
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.friend_info_ll_remark -> {
                // Request code 1 pairs with onActivityResult, which acts only when the remark
                // screen returns result code 2.
                val intent = Intent(this, AlertRemarkActivity::class.java)
                intent.putExtra("friendInfoList", this.friendInfo)
                startActivityForResult(intent, 1)
            }

            R.id.friend_info_ll_delete -> showDeleteDialog()

            R.id.friend_info_tv_phone -> {
                // Copies the bare mobile number, without the dial code, to the clipboard.
                if (!TextUtils.isEmpty(friendInfo?.mobile)) {
                    val userInfo = friendInfo?.mobile ?: "0"
                    if (userInfo.isNotEmpty()) {
                        //2. 获取剪切板管理器
                        val cmb = getClipboardManager()
                        //3. 创建一个数据类 并把被复制的文字 放进去
                        val clipData = ClipData.newPlainText(null, userInfo)
                        //4. 把数据集设置（复制）到剪切板
                        cmb?.setPrimaryClip(clipData)

                        ToastUtils.getInstance().shortToast(getString(R.string.successful_copy))
                    }
                }
            }

            R.id.tvReport ->{
                // Opens the complaint screen for this friend id with 0 as its type argument.
                GroupComplaintActivity.start(this,friendInfo?.friend_id,0)
            }
        }
    }

    //删除联系人
    private fun deleteLinkman() {
        // The loading prompt is dismissed on every outcome: a non-200 status, a transport error,
        // or after the local cleanup finishes.
        showLoadingPromptView()
        OkGo.delete<String>("https://api.service.example/friend_netty/deleteFriend?friendId=${friendInfo?.friend_id}")
            .execute(object : StringCallback(){
                override fun onSuccess(response: Response<String>) {
                    // The body is read as JSON with "status" and "message"; only status 200 counts
                    // as success, and the message is shown as a toast otherwise.
                    val result = JSONObject.parseObject(response.body())
                    val message = result.getString("message")
                    val status = result.getInteger("status")
                    if (status != null && status == 200) {
                        // Local cleanup runs off the main thread; the rooms for both roomId and
                        // cryptoRoomId have their messages, conversation and call log removed.
                        doAsync {
                            friendInfo?.roomId?.let { rid ->
                                MessageDao.clearMessage(rid)
                                ConversationDao.deleteConversation(rid)
                                CallLogDao.delete(rid)
                            }
                            friendInfo?.cryptoRoomId?.let { rid ->
                                MessageDao.clearMessage(rid)
                                ConversationDao.deleteConversation(rid)
                                CallLogDao.delete(rid)
                            }
                            // The record is kept but marked delFlag "true" and saved, so reopening
                            // it shows the deleted-contact layout without server refresh.
                            friendInfo?.delFlag = "true"
                            friendInfo?.replaceSave()
                            EventBusUtils.updateConversation()
                            EventBus.getDefault().post(MessageEvent("mainActivity","agreeWithYou"))
                            // UI work returns to the main thread before closing this and the other
                            // screens apart from the main one.
                            runOnUiThread {
                                dismissPromptView()
                                MyApplication.closeActivityExceptMain()
                            }
                        }
                    } else {
                        dismissPromptView()
                        ToastUtils.getInstance().shortToast(message)
                    }
                }

                override fun onError(response: Response<String>) {
                    super.onError(response)
                    dismissPromptView()
                }
        })
    }

    /**
     * 加入黑名单
     */
    private fun joinTheBlacklist() {
        // Only the friend id is sent; the resulting flag comes back in t, and a null flag is
        // stored as "false".
        FriendInterface.updateBlackList(friendInfo?.friend_id ?:"",object : BaseRequestCallback<FriendInfo>(){
            override fun onSuccess(t: FriendInfo) {
                friendInfo?.apply {
                    blacklistFlag = t.blacklistFlag?:"false"
                }
                friendInfo?.replaceSave()
                ConversationDao.updateConversationBlack(friendInfo)
                blackListSwitch()
                EventBusUtils.updateConversation()
                EventBus.getDefault().post(MessageEvent("mainActivity","agreeWithYou"))
            }

            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                ToastUtils.getInstance().shortToast(message)
            }
        })
    }

    private fun showDeleteDialog() {
        // Deletion starts only from the dialog's confirm button, and the dialog is dismissed
        // first.
        DialogHelper.showSimpleDialog(this, getString(R.string.do_you_want_to_delete_the_contact), DialogInterface.OnClickListener { dialog, which ->
            dialog?.dismiss()
            deleteLinkman()
        }).show()
    }


    override fun onBackPressed() {
        // Persists the current friendInfo and returns it with result code 1, then finishes
        // directly without calling super.
        friendInfo?.updateSave()
        val intent = Intent()
        intent.putExtra("friendInfoList", friendInfo)
        setResult(1, intent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 is the remark screen, and 2 is the only result code handled for it.
        if (requestCode == 1 && resultCode == 2) {
            // The cast throws if data or its extra is null when result code 2 arrives.
            val values = data?.getSerializableExtra("friendInfoList") as FriendInfo
            friendInfo?.showname = values.showname
            friendInfo?.nickname = values.nickname
            // With an empty nickname only the remark label is cleared; the title and nick label
            // change only when a nickname is present.
            if (friendInfo?.nickname.isNullOrEmpty()) {
                friend_info_tv_remark.text = ""
            } else {
                friend_info_tv_remark.text = friendInfo?.nickname
                title = friendInfo?.showname
                friend_info_tv_nick.text = friendInfo?.showname
            }
        }
    }

}
