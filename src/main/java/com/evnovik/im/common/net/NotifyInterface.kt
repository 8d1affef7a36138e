/*
 * Sends the user's notification settings to the server. One call changes a single setting, chosen
 * by type, with a PUT. The other resets three flags with a POST. Both read the stored token first
 * and send it as the Authorization header with a Gson-serialized JSON body. They then turn the
 * wrapped response into a success or failure on the optional callback.
 */
package com.evnovik.im.common.net

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.evnovik.im.common.listener.JsonCallback
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.core.base.BaseNetworkRequest2
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.NoticeModel
import com.evnovik.im.core.model.NoticeResetModel

object NotifyInterface {

    /**
     * 通知开关，未登录（无 token）时不发请求
     */
    fun toggleNotification(toggle: Boolean, type: Int, callback: BaseRequestCallback<Any>? = null) {
        // The request object is built before the token check, so a missing token just discards it
        // without sending anything.
        val request = OkGo.put<BaseNetworkRequest2<Any>>("https://api.chatapp.example/user_netty/notice")
        // When no token is stored the method returns early and the callback, if one was given, is
        // never called, so the caller gets neither success nor failure.
        val token = AppSharePre.getToken() ?: return
        request
            .headers("Authorization", token)
            .upJson(GsonHelper.toJson(NoticeModel(toggle, type)))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {

                override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess()) {
                        // A successful response with a null payload still counts as success, and
                        // the callback receives an empty string as the result.
                        callback?.onSuccess(data.data ?: "")
                    } else {
                        // This branch handles a null body and a body whose isSuccess() is false,
                        // passing on the server's own status and message; for a null body both are
                        // null.
                        callback?.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    // Transport and HTTP errors report the raw response code and message, not the
                    // status fields of the parsed body.
                    callback?.onFailure(response?.code(), response?.message())
                }
            })
    }

    /**
     * 重置通知设置，未登录（无 token）时不发请求
     */
    fun resetNotification(
        receiver: Boolean = true,
        rtcReceiver: Boolean = true,
        noticeDetailFlag: Boolean = true,
        callback: BaseRequestCallback<Any>? = null
    ) {
        // This POST goes to the same path as the toggle's PUT. The body carries the three flags,
        // and each one defaults to true.
        val request = OkGo.post<BaseNetworkRequest2<Any>>("https://api.chatapp.example/user_netty/notice")
        // Same rule as the toggle: with no stored token nothing is sent and the callback is not
        // invoked.
        val token = AppSharePre.getToken() ?: return
        request
            .headers("Authorization", token)
            .upJson(GsonHelper.toJson(NoticeResetModel(receiver, rtcReceiver, noticeDetailFlag)))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {

                override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess()) {
                        callback?.onSuccess(data.data ?: "")
                    } else {
                        callback?.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback?.onFailure(response?.code(), response?.message())
                }
            })
    }
}
