/*
 * Calls the server to manage the web-side login: it checks and ends the web session, reports a
 * QR-code scan and sends the user's choice to agree or reject. Each method posts asynchronously
 * through OkGo and reports to the optional callback in the same way. A transport error passes on
 * the HTTP code and message, a reply whose isSuccess() is false passes on its status and message,
 * and a successful reply passes on its data. Only the status check also changes shared state: it
 * stores the web-login flag and posts an event.
 */
package com.evnovik.im.helper

import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response

import com.evnovik.im.common.listener.JsonCallback
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.core.base.BaseNetworkRequest2
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.LoginStatusResponse
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.QRCodeLoginModel

import org.greenrobot.eventbus.EventBus

object LoginInterface {

    /**
     * 获取登陆刷新的状态
     *
     */
    fun checkUserLoginStatus(callback: BaseRequestCallback<LoginStatusResponse>? = null) {
        val url = "https://appapi.example/single_netty/checkWebLoginStatus"
        // The call returns at once and the overrides run later. With no callback given, only the
        // stored flag and the event show the result.
        OkGo.post<BaseNetworkRequest2<LoginStatusResponse>>(url).execute(object : JsonCallback<BaseNetworkRequest2<LoginStatusResponse>>() {
            override fun onError(response: Response<BaseNetworkRequest2<LoginStatusResponse>>?) {
                super.onError(response)
                // If response is null, the callback receives a null code and a null message.
                callback?.onFailure(response?.code(), response?.message())
            }

            override fun onSuccess(request: BaseNetworkRequest2<LoginStatusResponse>?) {
                super.onSuccess(request)
                if (request?.isSuccess() == true) {
                    // The callback runs before the flag is written, so a callback that reads
                    // AppSharePre still sees the previous web-login state.
                    callback?.onSuccess(request.data)
                    // Only status 1 counts as logged in on the web, and any other value stores
                    // false.
                    when (request.data.status) {
                        1 -> AppSharePre.setWebLogin(true)
                        else -> AppSharePre.setWebLogin(false)
                    }
                    // The event carries no payload, so receivers keyed on "chatFragment" and
                    // "updateWebLoginStatus" get the state from the flag stored just above.
                    EventBus.getDefault()
                        .post(MessageEvent("chatFragment", "updateWebLoginStatus", null))
                } else {
                    // A server-side failure reports the body's status field instead of an HTTP
                    // code, so onFailure can receive either kind of code.
                    callback?.onFailure(request?.status, request?.message)
                }
            }
        })
    }

    /**
     * 选择确认登陆
     *
     * 描述：扫描完二维码之后，选择确定登陆之后，调用此处接口
     */
    fun qrLoginAgree(loginKey: String?, callback: BaseRequestCallback<Any>? = null) {
        val url = "https://appapi.example/user_netty/appScanQrLoginAgree"
        // The key from the scanned code is wrapped in QRCodeLoginModel and sent as a JSON body.
        // qrLoginReject and qrScan send the same body to their own endpoints.
        OkGo.post<BaseNetworkRequest2<Any>>(url).upJson(GsonHelper.toJson(QRCodeLoginModel(loginKey)))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback?.onFailure(response?.code(), response?.message())
                }

                override fun onSuccess(request: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(request)
                    if (request?.isSuccess() == true) {
                        callback?.onSuccess(request.data)
                    } else {
                        callback?.onFailure(request?.status, request?.message)
                    }
                }
            })
    }

    /**
     * 选择拒绝登陆
     *
     * 描述：扫描完二维码之后，选择拒绝登陆之后，调用此处接口
     *
     */
    fun qrLoginReject(loginKey: String?, callback: BaseRequestCallback<Any>? = null) {
        val url = "https://appapi.example/user_netty/appScanQrLoginReject"
        // The request and reply handling match qrLoginAgree, and only the endpoint differs.
        OkGo.post<BaseNetworkRequest2<Any>>(url).upJson(GsonHelper.toJson(QRCodeLoginModel(loginKey)))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback?.onFailure(response?.code(), response?.message())
                }

                override fun onSuccess(request: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(request)
                    if (request?.isSuccess() == true) {
                        callback?.onSuccess(request.data)
                    } else {
                        callback?.onFailure(request?.status, request?.message)
                    }
                }
            })
    }

    /**
     * 扫码成功
     *
     * 描述：扫描完二维码调用此接口
     *
     */
    fun qrScan(loginKey: String?, callback: BaseRequestCallback<Any>? = null) {
        val url = "https://appapi.example/user_netty/qrScanSucceed"
        // This call reports the scan alone and comes before the user chooses to agree or reject.
        OkGo.post<BaseNetworkRequest2<Any>>(url).upJson(GsonHelper.toJson(QRCodeLoginModel(loginKey)))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback?.onFailure(response?.code(), response?.message())
                }

                override fun onSuccess(request: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(request)
                    if (request?.isSuccess() == true) {
                        callback?.onSuccess(request.data)
                    } else {
                        callback?.onFailure(request?.status, request?.message)
                    }
                }
            })
    }

    /**
     * web 端退出登陆
     *
     */
    fun webLoginExit(callback: BaseRequestCallback<Any>? = null) {
        val url = "https://appapi.example/single_netty/webLoginExit"
        // Unlike checkUserLoginStatus, a successful exit here does not change the stored web-login
        // flag or post an event.
        OkGo.post<BaseNetworkRequest2<Any>>(url).execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
            override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                super.onError(response)
                callback?.onFailure(response?.code(), response?.message())
            }

            override fun onSuccess(request: BaseNetworkRequest2<Any>?) {
                super.onSuccess(request)
                if (request?.isSuccess() == true) {
                    callback?.onSuccess(request.data)
                } else {
                    callback?.onFailure(request?.status, request?.message)
                }
            }
        })
    }
}
