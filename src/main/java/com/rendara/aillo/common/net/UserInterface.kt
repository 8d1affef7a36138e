/*
 * Calls the server's privacy-setting, user-id and chat-backup endpoints through OkGo as
 * asynchronous requests. Each method builds a GET, PUT or POST, sends any body as JSON, and has
 * JsonCallback parse the reply as a BaseNetworkRequest2. All callbacks follow one pattern. A
 * non-null reply with isSuccess passes its data to callback.onSuccess. A null or unsuccessful
 * reply passes its status and message to onFailure. An error reported through onError passes the
 * response code and message to onFailure.
 */
package com.rendara.aillo.common.net

import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.rendara.aillo.common.listener.JsonCallback
import com.rendara.aillo.core.base.BaseNetworkRequest2
import com.rendara.aillo.core.database.PrivacyRecord
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.PrivacyOperateModel
import com.rendara.aillo.core.response.BackUpResponse

import org.json.JSONObject

object UserInterface {

    /**
     * 获取隐私设置状态
     */
    fun generatedPrivacy(callback: BaseRequestCallback<PrivacyRecord>) {
        // Reads the current privacy settings; the request sends no body or parameters.
        OkGo.get<BaseNetworkRequest2<PrivacyRecord>>("https://api.messenger.example/user_netty/privacy-setting")
            .execute(object : JsonCallback<BaseNetworkRequest2<PrivacyRecord>>() {
                override fun onSuccess(data: BaseNetworkRequest2<PrivacyRecord>?) {
                    // The superclass handler runs before the caller's callback is notified.
                    super.onSuccess(data)
                    // A null reply and a reply with isSuccess false both lead to onFailure; for a
                    // null reply, the status and message are both null.
                    if (data != null && data.isSuccess) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<PrivacyRecord>>?) {
                    super.onError(response)
                    // response may be null, and then onFailure receives a null code and a null
                    // message.
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }

    /**
     * 操作隐私设置
     */
    fun operatePrivacy(
        type: Int,
        switchFlag: Boolean,
        callback: BaseRequestCallback<PrivacyRecord>
    ) {
        val request = OkGo.put<BaseNetworkRequest2<PrivacyRecord>>("https://api.messenger.example/user_netty/privacy-setting")
        // Gson serializes type and switchFlag into the JSON body, using the field names defined by
        // PrivacyOperateModel.
        val privacyOperateModel = PrivacyOperateModel(type, switchFlag)
        val json = Gson().toJson(privacyOperateModel)
        request.upJson(json)
            .execute(object : JsonCallback<BaseNetworkRequest2<PrivacyRecord>>() {
                override fun onSuccess(data: BaseNetworkRequest2<PrivacyRecord>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<PrivacyRecord>>?) {
                    super.onError(response)
                    // Network and parse errors reach the caller the same way as an unsuccessful
                    // reply, so the caller can only tell them apart by the code and message.
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }

    /**
     * 修改ID
     */
    fun modifyId(uid: String, callback: BaseRequestCallback<Any>) {
        // The URL ends with a question mark, but the uid is sent in the JSON body as {"uid": uid}
        // and not as a query parameter.
        val request = OkGo.put<BaseNetworkRequest2<Any>>("https://api.messenger.example/user_netty/uid?")
        val json = JSONObject()
        json.put("uid", uid)
        request.upJson(json).execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
            override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                super.onSuccess(data)
                if (data != null && data.isSuccess) {
                    // The success payload is typed Any, so callers must cast it themselves.
                    callback.onSuccess(data.data)
                } else {
                    callback.onFailure(data?.status, data?.message)
                }
            }

            override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                super.onError(response)
                callback.onFailure(response?.code(), response?.message())
            }
        })
    }

    /**
     * 获取聊天记录备份信息
     */
    fun generatedBackUpRecord(callback: BaseRequestCallback<BackUpResponse>) {
        // Sends a GET to the same chat-backup path that backUpRecord sends a POST to.
        OkGo.get<BaseNetworkRequest2<BackUpResponse>>("https://api.messenger.example/user_netty/chat-backup")
            .execute(object : JsonCallback<BaseNetworkRequest2<BackUpResponse>>() {
                override fun onSuccess(data: BaseNetworkRequest2<BackUpResponse>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<BackUpResponse>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }

    /**
     * 备份聊天记录
     */
    fun backUpRecord(fileId: Long, fileSize: Long, callback: BaseRequestCallback<Any>) {
        val request = OkGo.post<BaseNetworkRequest2<Any>>("https://api.messenger.example/user_netty/chat-backup")
        val json = JSONObject()
        // For example, fileId 7 and fileSize 1024 produce the body {"fileId":7,"size":1024}; the
        // size goes under the key "size".
        json.put("fileId", fileId)
        json.put("size", fileSize)
        request.upJson(json)
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(data)
                    if (data != null && data.isSuccess) {
                        callback.onSuccess(data.data)
                    } else {
                        callback.onFailure(data?.status, data?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    // As in the other methods, a null response gives onFailure a null code and a
                    // null message.
                    callback.onFailure(response?.code(), response?.message())
                }
            })
    }
}
