/*
 * Turns scanned QR text, favorites and friend records into screen launches. Scanned text is
 * matched against QR marker strings, and the id after the first "&" is passed on. Text with no
 * marker and no "http" goes to the same user search that manual UID or phone lookups use. Favorite
 * records are dispatched by message type, and collection files are downloaded on first open. Group
 * add-friend permission is read from the local GroupInfo table, and an end-to-end chat room is
 * fetched and saved on the friend record only when none is stored yet.
 */
package com.evnovik.im.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import com.google.gson.Gson

import com.evnovik.im.R
import com.evnovik.im.activity.ChatCollectionActivity
import com.evnovik.im.activity.DecodeQRCodeGroupActivity
import com.evnovik.im.activity.FavoriteAudioDetailActivity
import com.evnovik.im.activity.FavoriteImgDetailActivity
import com.evnovik.im.activity.FavoriteTextDetailActivity
import com.evnovik.im.activity.FavoriteVideoDetailActivity
import com.evnovik.im.activity.FileOpenActivity
import com.evnovik.im.activity.FriendVerifyActivity
import com.evnovik.im.activity.LoginConfirmActivity
import com.evnovik.im.activity.UserInfoActivity
import com.evnovik.im.amap.AMapLocationActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.ext.startUrl
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.AddFriendType
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.QRCodeStrategyEnum
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.response.FriendCryptoResponse
import com.evnovik.im.jobs.DownloadFileJob

import java.io.File

import org.litepal.crud.DataSupport

object Router {

    private var userInfo: UserInfo? = null

    /**
     * Re-reads the personal info from shared preferences on every call, so the result follows the
     * latest saved profile rather than a cached copy.
     */
    fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }
    /**
     * Returns everything after the first "&", or "" when there is none: "abc&123" gives "123", and
     * "a&b&c" gives "b&c".
     */
    private fun subAillo(result: String): String {
        var aiIndex = result.indexOf("&")
        val uid = if (aiIndex != -1) {
            result.substring(aiIndex + 1, result.length)
        } else {
            ""
        }
        return uid
    }


    /**
     * The branches are tested in order, so text containing both the Group and Friend markers goes
     * to the group screen. A link is only opened when no marker matched. The fallback searches
     * with the whole unsplit text.
     */
    fun decodeQRCodeStart(context: Context, result: String) {
        when {
            result.contains(QRCodeStrategyEnum.Group.type) -> {
                val uid = subAillo(result)
                DecodeQRCodeGroupActivity.start(context, uid)
            }
            result.contains(QRCodeStrategyEnum.Friend.type) -> {
                val uid = subAillo(result)
                // A failed search in this branch shows nothing, while searchUser shows an
                // unknown-result toast.
                CommonInterface.searchUser(uid, null, object : CommonInterface.OnSearchCallback {
                    override fun onSuccess(bean: AddFriendBean?) {
                        if (bean != null) {
                            // Scanning your own code is stopped here by comparing the found user's
                            // idFlag with the stored profile id.
                            if (bean.idFlag == getUserInfo()?.id) {
                                 ToastUtils.getInstance().shortToast(MyApplication.getInstance().getString(R.string.you_can_not_add_yourself_to_your_contacts))
                            } else {
                                bean.source = AddFriendType.QRCode.type
                                UserInfoActivity.start(context, bean)
                            }
                        } else {
                            ToastUtils.getInstance().shortToast(MyApplication.getInstance().getString(R.string.the_user_does_not_exist))
                        }
                    }

                    override fun onFailure() {

                    }
                })
            }
            result.contains(QRCodeStrategyEnum.Login.type) -> {
                val routKey = subAillo(result)
                LoginConfirmActivity.start(context, routKey)
            }
            result.contains("http") -> {//识别链接
                Intent().startUrl(context, result)
            }
            else -> {//没有标识的二维码
                searchUser(result, context, AddFriendType.QRCode.type)
            }
        }
    }


    /**
     * Returns true when adding friends from the room is allowed. Only an isForbidAdd of "1" blocks
     * it, and that case also shows a toast. A room with no local GroupInfo row counts as allowed.
     */
    fun forbid(roomId: String): Boolean {
        val groupInfo = DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)
        val isForbidAdd = groupInfo?.isForbidAdd
        return if (isForbidAdd == "1") {
             ToastUtils.getInstance().shortToast(MyApplication.getInstance().getString(R.string.disable_to_add_friends))
            false
        } else {
            true
        }
    }
    /**
     * Applies the same allow rule as forbid but shows no toast, for callers that report the
     * refusal themselves.
     */
    fun forbid2(roomId: String): Boolean {
        val groupInfo = DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)
        val isForbidAdd = groupInfo?.isForbidAdd
        return isForbidAdd != "1"
    }

    /**
     * 搜索UID/八位ID或手机号 查找用户添加
     */
    fun searchUser(result: String, context: Context, source: Int) {
        // A null bean means no match and gets its own toast, separate from onFailure. A match gets
        // the caller's source stamped on it before UserInfoActivity opens.
        CommonInterface.searchUser(result, null, object : CommonInterface.OnSearchCallback {
            override fun onSuccess(bean: AddFriendBean?) {
                if (bean != null) {
                    if (bean.idFlag == getUserInfo()?.id) {
                        ToastUtils.getInstance().shortToast(MyApplication.getInstance().getString(R.string.you_can_not_add_yourself_to_your_contacts))
                    } else {
                        bean.source = source
                        UserInfoActivity.start(context, bean)
                    }
                } else {
                    ToastUtils.getInstance().shortToast(MyApplication.getInstance().getString(R.string.the_user_does_not_exist))
                }
            }

            override fun onFailure() {
                toast(context.getString(R.string.unknown_result))

            }
        })
    }

    /**
     * 进入收藏详情
     */
    fun startChatDetail(context: Activity, chatMessage: FavoriteRecord) {
        // Types matching none of the branches open nothing.
        val type = chatMessage.type
        when {
            type == MessageType.IMAGE.type -> {
                FavoriteImgDetailActivity.start(context, chatMessage)
            }
            type == MessageType.VIDEO.type -> {
                FavoriteVideoDetailActivity.start(context, chatMessage)
            }
            type == MessageType.AUDIO.type -> {
                FavoriteAudioDetailActivity.start(context, chatMessage)
            }
            type == MessageType.LOCATION.type -> {
                val gson = Gson()
                // locationInfo is stored as JSON and parsed back into a ChatPlace for the map
                // screen.
                val measureInfo = gson.fromJson(chatMessage.locationInfo, ChatPlace::class.java)
                AMapLocationActivity.start(context, measureInfo)
            }
            type == MessageType.COLLECTION.type ->{
                val file = File(chatMessage.local_path)
                // The local copy counts only if the path is set, the file exists and it is
                // non-empty. A zero-length file is downloaded again.
                if (!chatMessage.local_path.isNullOrEmpty() && file.exists() && file.length() > 0) {
                    // Marking the record "done" and saving it before opening records that the file
                    // is present locally.
                    chatMessage.image_path = "done"
                    chatMessage.replaceSave()
                    ChatCollectionActivity.start(context, chatMessage.local_path, chatMessage.roomId, chatMessage.messageId, chatMessage.measureInfo,1)
                } else {
                    // Downloading starts unless one is still running ("downing" with downloadState
                    // 3); marking it "downing" and saving first means further taps during the
                    // download start nothing.
                    if (chatMessage.image_path != "downing" || chatMessage.downloadState != 3) {
                        chatMessage.image_path= "downing"
                        chatMessage.replaceSave()
                        DownloadFileJob(context).downloadCollectionType(chatMessage, object : DownloadFileJob.FavoriteCallBack {
                            override fun onSuccess(message: FavoriteRecord) {
                                // The path and measureInfo come from the record the download
                                // returns, while roomId and messageId still come from the tapped
                                // record.
                                ChatCollectionActivity.start(context, message.local_path, chatMessage.roomId, chatMessage.messageId, message.measureInfo,1)
                            }
                        })
                    }
                }
            }
            type == MessageType.FILE.type -> {
                FileOpenActivity.start(context, chatMessage)
            }
            type == MessageType.TEXT.type -> {
                FavoriteTextDetailActivity.start(context, chatMessage)
            }
        }
    }

    /**
     * 非公钥 开启端对端会话模式
     * @param friendInfo 会话对象
     * @param success 成功操作
     * @param failure 失败响应
     */
    fun startNormalChat(friendInfo: FriendInfo, success: () -> Unit, failure: () -> Unit) {
        // An empty cryptoRoomId means no encrypted room has been set up yet, so one is requested
        // from the server. Otherwise the stored one is reused without a network call.
        if (TextUtils.isEmpty(friendInfo.cryptoRoomId)) {
            CryptoInterface.beforeEndToEndChat(friendInfo.friend_id, object : BaseRequestCallback<FriendCryptoResponse>() {

                override fun onSuccess(t: FriendCryptoResponse) {

                    // 写入公钥保存库
                    friendInfo.cryptoRoomId = t.enctryptRoomId
                    // The whole response is kept as JSON on the friend so the key data can be read
                    // later without asking again.
                    val publicKeyJson = GsonHelper.toJson(t)
                    friendInfo.publicKeyJson = publicKeyJson
                    friendInfo.replaceSave()

                    // isEncrypted is set on the passed object after replaceSave, so it is in place
                    // for the success callback in both branches.
                    friendInfo.isEncrypted= true
                    success.invoke()
                }

                override fun onFailure(code: Int?, error: String?) {
                    super.onFailure(code, error)
                    // The base onFailure runs first, and then the caller's failure lambda runs.
                    failure.invoke()
                }
            })
        } else {
            friendInfo.isEncrypted= true
            success.invoke()
        }
    }


    fun startUserInfo(context: Context, friendId: String) {
        // Opens nothing when the friend is not in the local FriendInfo table.
        val friendInfo = DataSupport.where("friend_id=?", friendId).findFirst(FriendInfo::class.java)
        if (friendInfo != null) {
            val addFriendBean = AddFriendBean()
            addFriendBean.apply {
                avatar = friendInfo.avatar
                mobile = friendInfo.mobile
                name = friendInfo.name
                sex = friendInfo.sex
                idFlag = friendInfo.friend_id
                source = AddFriendType.UID.type
            }
            FriendVerifyActivity.start(context, addFriendBean)
        }
    }
    /**
     * Builds the same bean as the id overload but from an already loaded FriendInfo, skipping the
     * database lookup.
     */
    fun startUserInfo(context: Context, info: FriendInfo) {
        val addFriendBean = AddFriendBean().apply {
            avatar = info.avatar
            mobile = info.mobile
            name = info.name
            sex = info.sex
            idFlag = info.friend_id
            source = AddFriendType.UID.type
        }
        FriendVerifyActivity.start(context, addFriendBean)
    }
}
