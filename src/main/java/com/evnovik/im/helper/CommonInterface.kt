/*
 * Wraps the app's server calls in one singleton: each method builds an OkGo request, usually puts
 * a login token in the Authorization header, and turns the response into a success or failure call
 * on a callback from the caller. Most methods read the token from the personal info stored in
 * AppSharePre. refreshToken writes new tokens back there and hands the updated info to initGo. The
 * server logout and account deletion both end in the local logout, which clears session state,
 * stops the socket and its service, and opens the login screen. checkInitiating keeps the only
 * mutable state, a flag against overlapping incoming-call checks, and decrypts the server's
 * pending-call data before opening the call screen.
 */
package com.evnovik.im.helper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.text.TextUtils

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.lzy.okgo.model.Progress

import com.google.gson.Gson

import com.alibaba.fastjson.JSON
import com.evnovik.im.activity.LoginActivity
import com.evnovik.im.activity.VoipActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.JsonCallback
import com.evnovik.im.common.utils.AESUtils
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.OSUtils
import com.evnovik.im.common.utils.SoundPlayUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.base.BaseNetworkRequest2
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.ContactUsModel
import com.evnovik.im.core.model.DeviceTokenModel
import com.evnovik.im.core.model.RebindModel
import com.evnovik.im.core.model.RefreshToken
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.SearchResponse
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.VerifyCodeModel
import com.evnovik.im.core.model.VersionResponse
import com.evnovik.im.core.response.InitiatingResponse
import com.evnovik.im.core.response.ReadFlagResponse
import com.evnovik.im.service.WebSocketService
import com.evnovik.im.utils.RtcDaoHelper

import java.io.File

object CommonInterface {

    /**
     * Uses the token of the given user, read with a safe call, so a null userInfo gives a null
     * header value. Success needs a non-null body with isSuccess set. Otherwise the body's status
     * and message go to onFailure, and both are null when the body is missing.
     */
    fun getUserInfo(
        userInfo: UserInfo?,
        callback: BaseRequestCallback<UserInfo>
    ) {
        OkGo.get<BaseNetworkRequest2<UserInfo>>("https://server.example/user_netty/getUserInfo")
            .headers("Authorization", userInfo?.token)
            .execute(object : JsonCallback<BaseNetworkRequest2<UserInfo>>() {
                override fun onSuccess(data: BaseNetworkRequest2<UserInfo>?) {
                    super.onSuccess(data)
                    if(data!=null&&data.isSuccess){
                        callback.onSuccess(data.data)
                    }else{
                        callback.onFailure(data?.status,data?.message)
                    }

                }

                override fun onError(response: Response<BaseNetworkRequest2<UserInfo>>?) {
                    super.onError(response)
                    // A transport error may come without a parsed body, so status and message can
                    // reach the callback as null.
                    callback.onFailure(response?.body()?.status, response?.body()?.message)
                }
            })
    }

    /**
     * Unlike most calls here, success is judged by a non-null data payload rather than isSuccess,
     * and a missing payload reports a fixed local error code. With no stored token nothing is sent
     * and the callback is never called.
     */
    fun getContactUs(callback: BaseRequestCallback<ContactUsModel>?) {
        val request = OkGo.get<BaseNetworkRequest2<ContactUsModel>>("https://server.example/user_netty/contactUs")
        // Only sent when a login token is stored
        AppSharePre.getToken()?.let {
            request.headers("Authorization", it)
                .execute(object : JsonCallback<BaseNetworkRequest2<ContactUsModel>>() {
                    override fun onSuccess(data: BaseNetworkRequest2<ContactUsModel>?) {
                        super.onSuccess(data)
                        if(data?.data!=null){
                            callback?.onSuccess(data?.data!!)
                        }else{
                            callback?.onFailure(4008820,"没有数据")
                        }

                    }

                    override fun onError(response: Response<BaseNetworkRequest2<ContactUsModel>>?) {
                        super.onError(response)
                        // Falls back to 404 when there is no response to read a code from.
                        callback?.onFailure(response?.code()?:404, response?.message())
                    }
                })
        }
    }

    /**
     * Makes no request; it only asks CryptoSettingDao to generate the normal local record.
     */
    fun getPrivacyRecord() {
        CryptoSettingDao.generateNormalLocalRecord()
    }

    /**
     * Takes the token from the stored personal info and applies the same success rule as
     * getUserInfo. A null callback just drops the result.
     */
    fun getReadFlag(callback: BaseRequestCallback<ReadFlagResponse>?) {
        val userInfo = AppSharePre.getPersonalInfo()
        OkGo.get<BaseNetworkRequest2<ReadFlagResponse>>("https://server.example/friend_netty/request/flag")
            .headers("Authorization", userInfo.token)
            .execute(object : JsonCallback<BaseNetworkRequest2<ReadFlagResponse>>() {
                override fun onSuccess(data: BaseNetworkRequest2<ReadFlagResponse>?) {
                    super.onSuccess(data)
                    if(data!=null&&data.isSuccess){
                        callback?.onSuccess(data.data)
                    }else{
                        callback?.onFailure(data?.status,data?.message)
                    }

                }

                override fun onError(response: Response<BaseNetworkRequest2<ReadFlagResponse>>?) {
                    super.onError(response)
                    val request = response?.body()
                    callback?.onFailure(request?.status, request?.message)
                }
            })
    }

    /**
     * Posts the stored refresh token as JSON with no Authorization header. New tokens are accepted
     * only when the call succeeds and the returned token is non-empty. Both tokens are then copied
     * into the stored info object, saved, and handed to initGo. A failure leaves the stored tokens
     * unchanged and notifies no one.
     */
    fun refreshToken() {
        val userInfo = AppSharePre.getPersonalInfo()
        OkGo.post<BaseNetworkRequest2<UserInfo>>("https://server.example/user_netty/refreshToken")
            .upJson(JSON.toJSONString(RefreshToken(userInfo.refreshToken)))
            .execute(object : JsonCallback<BaseNetworkRequest2<UserInfo>>() {
                override fun onSuccess(data: BaseNetworkRequest2<UserInfo>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess && !data.data.token.isNullOrEmpty()) {
                        userInfo.token = data.data.token
                        userInfo.refreshToken = data.data.refreshToken
                        AppSharePre.setPersonalInfo(userInfo)
                        MyApplication.getInstants().initGo(userInfo)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<UserInfo>>?) {
                    super.onError(response)
                }

            })

    }

    /**
     * Sends the code request with no Authorization header. Server-side failures report the body's
     * status and message, but transport errors report the HTTP code and message instead.
     */
    fun getCodeFromNetWork(model: VerifyCodeModel, callback: BaseRequestCallback<Any>) {
        OkGo.post<BaseNetworkRequest2<Any>>("https://server.example/user_netty/getSmsCode")
            .upJson(GsonHelper.toJson(model))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(data)
                    if(data!=null&&data.isSuccess){
                        callback.onSuccess(data.data)
                    }else{
                        callback.onFailure(data?.status,data?.message)
                    }

                }

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }

    /**
     * Registers the push device token along with the brand from OSUtils, only when a login token
     * is stored. Any parsed response counts as success, even one whose isSuccess is false, and a
     * null body or payload is passed on as an empty string.
     */
    fun saveDeviceToken(token:String,callback: BaseRequestCallback<Any>?) {
        if (AppSharePre.getToken() != null) {
            val deviceModel = DeviceTokenModel(brand = OSUtils.getBrandType(),deviceToken = token)
            OkGo.post<BaseNetworkRequest2<Any>>("https://server.example/user_netty/saveDeviceToken")
                .headers("Authorization", AppSharePre.getToken())
                .upJson(GsonHelper.toJson(deviceModel))
                .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                    override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                        super.onSuccess(data)
                        callback?.onSuccess(if(data==null||data.data==null) "" else data.data)
                    }

                    override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                        super.onError(response)
                        callback?.onFailure(response?.code()?:404, response?.message())
                    }
                })
        }
    }


    /**
     * Navigation and closeAllActivity run at once on the calling thread, while the doAsync block
     * may still be running. Teardown order inside it: drop the store, clear the message queue,
     * cancel pending OkGo requests, wipe the stored personal and phone data, stop the socket
     * helper, then stop WebSocketService. A null context skips the service stop and the
     * navigation, but state is still cleared.
     */
    fun logout(context: Context?) {
        // Local cleanup runs in the background while the login screen is shown
        doAsync {
            MyApplication.getInstants().setStore(null)
            MessageHelper.clearMessageque()
            OkGo.getInstance().cancelAll()
            AppSharePre.setPersonalInfo(null)
            AppSharePre.setPhoneData(null)
            SocketHelper.stop()
            context?.stopService(Intent(context, WebSocketService::class.java))
        }
        context?.startActivity(Intent(context, LoginActivity::class.java)
        )

        MyApplication.closeAllActivity()

    }

    /**
     * Deletes the account on the server. Kotlin resolves logout(context) to the overload without
     * default arguments, so success runs the local cleanup, not a second server call. On failure
     * the user stays signed in and sees the error message as a toast, with fixed fallback text
     * when there is none.
     */
    fun logDel(context: Context?,callback: BaseRequestCallback<Any>?=null) {
        val userInfo = AppSharePre.getPersonalInfo()
        OkGo.delete<String>("https://server.example/user_netty/unsubscribe")
            .headers("Authorization", userInfo.token)
            .execute(object : StringCallback() {
                override fun onSuccess(s: Response<String>?) {
                    callback?.onSuccess("")
                    logout(context)
                }

                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    callback?.onFailure(response?.code(),response?.message())
                    toast(response?.message() ?: "未知")
                }
            })

    }

    /**
     * Both branches end in the local single-argument logout, so the user is signed out locally
     * whether the server call succeeds or fails. The callback hears the outcome before the cleanup
     * starts.
     */
    fun logout(context: Context?,callback: BaseRequestCallback<Any>?=null) {
        val userInfo = AppSharePre.getPersonalInfo()
        OkGo.delete<String>("https://server.example/user_netty/logout")
            .headers("Authorization", userInfo.token)
            .execute(object : StringCallback() {
                override fun onSuccess(s: Response<String>?) {
                    callback?.onSuccess("")
                    logout(context)
                }

                override fun onError(response: Response<String>?) {
                    super.onError(response)
                    callback?.onFailure(response?.code(),response?.message())
                    logout(context)
                }
            })

    }

    fun rebindMobile(model:RebindModel,callback: BaseRequestCallback<Any>) {
        val userInfo = AppSharePre.getPersonalInfo()
        OkGo.put<BaseNetworkRequest2<Any>>("https://server.example/user_netty/rebind")
            .headers("Authorization", userInfo.token)
            .upJson(GsonHelper.toJson(model))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(data)
                    if(data!=null&&data.isSuccess){
                        callback.onSuccess(data.data)
                    }else{
                        callback.onFailure(data?.status,data?.message)
                    }

                }
                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(),response?.message())
                }
            })

    }

    /**
     * Searches by mobile number or by the friend id passed as flag, and always sends the current
     * user's id. An unsuccessful response is shown only as a toast and neither callback method
     * runs. Only transport errors reach onFailure, which carries no details.
     */
    fun searchUser(
        flag: String? = null,
        mobile: String? = null,
        onSearchCallback: OnSearchCallback
    ) {
        val userInfo = AppSharePre.getPersonalInfo()
        OkGo.get<SearchResponse>("https://server.example/friend_netty/searchFriend?")
            .headers("Authorization", userInfo.token)
            .params("mobile",mobile)
            .params("userId",userInfo.id)
            .params("friendId",flag)
            .execute(object : JsonCallback<SearchResponse>() {
                override fun onSuccess(data: SearchResponse?) {
                    super.onSuccess(data)
                    if(data!=null&&data.isSuccess){
                        onSearchCallback.onSuccess(data.data)
                    }else{
                        ToastUtils.getInstance().shortToast(data?.message)
                    }

                }

                override fun onError(response: Response<SearchResponse>?) {
                    super.onError(response)
                    onSearchCallback.onFailure()
                }

            })
    }

    // Set while an initiating request is in flight, so checks don't overlap
    private var isNext = false

    // Asks the server for a pending incoming call and opens the call screen if it is still valid
    fun checkInitiating(userInfo: UserInfo?, boo: Boolean = true, bundle: Bundle?=null) {
        // Order of guards: an explicit opt-out in the bundle, then a missing user, then a check
        // already in flight.
        if (bundle?.getBoolean("check_init")==true) return
        if (userInfo == null) return
        if (isNext) return
        // Set before the request goes out and cleared in both onSuccess and onError, so the next
        // check can run once this one has answered.
        isNext = true
        OkGo.get<String>("https://server.example/rtc_netty/initiating")
            .headers("Authorization", userInfo.token)
            .execute(object : StringCallback() {
                // When boo is true the response is discarded and the request only clears the flag.
                // Because true is the default, callers must pass false to act on a pending call.
                override fun onSuccess(data: Response<String>) {
                    isNext = false
                    if (boo) return
                    try {
                        // The data field holds an encrypted string, so the body is read as plain
                        // text, parsed with fastjson, decrypted with AESUtils, and then mapped to
                        // InitiatingResponse with Gson.
                        val parseObject = JSON.parseObject(data.body())
                        val status = parseObject.getInteger("status")
                        // Only status 200 with a non-empty data string goes on. Any other status,
                        // or a missing one, is ignored without notice.
                        if (status != null && status == 200) {
                            val data1 = parseObject.getString("data")
                            if (!TextUtils.isEmpty(data1)) {
                                val decrypt = AESUtils.decrypt(data1)
                                Log.e("CommonInterface",decrypt)
                                val initiating = Gson().fromJson(
                                    decrypt,
                                    InitiatingResponse::class.java
                                )
                                // The caller of the pending call becomes the sole receiver of the
                                // reply model, with a null sender turned into an empty string. The
                                // local user's token goes in sender, and callType marks this side
                                // as callee.
                                val sender = ArrayList<String>()
                                sender.add(initiating.sender?:"")
                                val rtcModel = RtcModel(
                                    roomId = initiating.roomId,
                                    chatType = "single",
                                    type = initiating.type ?: "audio",
                                    sender = userInfo.token,
                                    receivers = sender,
                                    callType = "callee",
                                    status = "offline",
                                    messageId = initiating.id ?: (1),
                                    rtcServerUrl = initiating.rtcServer
                                )
                                // Every stored ChatMessage with this call's messageId is flagged
                                // as deleted before the call screen is considered.
                                ChatMessage().apply {
                                    isDelete = "1"
                                }.updateAll("messageId=?", "${initiating.id}")
                                // The call screen opens only if RtcDaoHelper accepts this call id
                                // and no video activity already exists. The incoming-call sound
                                // starts just before it.
                                if (RtcDaoHelper.isPass(initiating.id)) {
                                    if (!MyApplication.existVideoActivity()) {
                                        SoundPlayUtils.incomingTelegram()
                                        VoipActivity.start(MyApplication.getContext(), rtcModel)
                                    }
                                }
                                // Any further pending calls in the response become line-busy
                                // messages with the main call's type, whether or not the main call
                                // was shown.
                                val otherInitiateModels = initiating.otherInitiateModels
                                if (!otherInitiateModels.isNullOrEmpty()) {
                                    ChatHelper.createLineBusyRtcMsg(
                                        otherInitiateModels,
                                        initiating.type ?: "audio"
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Parsing, decryption and database errors are only printed, so a malformed
                        // response opens nothing and notifies no one.
                        e.printStackTrace()
                    }
                }

                override fun onError(response: Response<String>) {
                    super.onError(response)
                    // Clearing here keeps a failed check from blocking later ones.
                    isNext = false
                    if (boo) return
                }
            })
    }

    /**
     * Fetches version info with no token and passes the parsed response on unchanged, possibly
     * null. Errors never reach the callback.
     */
    fun checkNewVersion(onCheckNewVersionCallback: OnCheckNewVersionCallback) {
        OkGo.get<VersionResponse>("https://server.example/user_netty/newVersion")
            .execute(object : JsonCallback<VersionResponse>() {
                override fun onSuccess(data: VersionResponse?) {
                    super.onSuccess(data)
                    onCheckNewVersionCallback.onSuccess(data)
                }

                override fun onError(response: Response<VersionResponse>?) {
                    super.onError(response)
                }
            })
    }

    /**
     * Result interface for searchUser: onSuccess receives a payload that may be null, and
     * onFailure signals a transport error with no details.
     */
    interface OnSearchCallback {
        fun onSuccess(b: AddFriendBean?)
        fun onFailure()
    }

    interface OnCheckNewVersionCallback {
        fun onSuccess(facade: VersionResponse?)
    }

    /**
     * Reports a finished file, an error message, or progress updates carried in OkGo's Progress
     * model.
     */
    interface OnDownloadCallback {
        fun onSuccess(file: File)
        fun onFailure(errMsg: String)
        fun onProgress(progress: Progress)
    }


}
