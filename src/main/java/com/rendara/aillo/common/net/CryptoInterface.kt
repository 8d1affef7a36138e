/*
 * Sends key-exchange requests to the chat backend with OkGo, putting the stored user's token in
 * the Authorization header of each request. The asynchronous methods decode the reply as a
 * BaseNetworkRequest2. They pass its data to a BaseRequestCallback on success, or its status and
 * message on failure. The synchronous variants block the calling thread, read the raw body with
 * JSONObject, and return the decoded data only when the body's status is 200; otherwise they
 * return null. Each method reloads the user info from AppSharePre first, so a changed token is
 * used from the next request on.
 */
package com.rendara.aillo.common.net

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.rendara.aillo.common.listener.JsonCallback
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.GsonHelper
import com.rendara.aillo.core.base.BaseNetworkRequest2
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.GroupUserKeysModel
import com.rendara.aillo.core.model.RefreshPreKeyModel
import com.rendara.aillo.core.model.SignalUser
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.response.FriendCryptoResponse
import com.rendara.aillo.core.response.OneTimeKeyCountResponse

import java.io.IOException

import org.json.JSONObject

/**
 * 密钥接口
 */
object CryptoInterface {

    /**
     * Holds the user info read most recently; getUserInfo overwrites it on every call, so it is
     * never read as a long-lived cache.
     */
    private var userInfo: UserInfo? = null

    /**
     * Reads the user info again on each call instead of trusting the field; when nothing is
     * stored, the Authorization header value passed by callers becomes null.
     */
    private fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    /**
     * Uploads the SignalUser, serialized by Gson, as the JSON request body.
     */
    fun postSignalPreKey(signalUser: SignalUser, callback: BaseRequestCallback<Any>) {
        OkGo.post<BaseNetworkRequest2<Any>>("https://api.chat-backend.example/user_netty/saveUserPublicKey")
            .headers("Authorization", getUserInfo()?.token)
            .upJson(Gson().toJson(signalUser))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                override fun onSuccess(response: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(response)
                    // Comparing with true sends a null response to the failure branch, where
                    // status and message are also null.
                    if (response?.isSuccess == true) {
                        callback.onSuccess(response.data)
                    } else {
                        callback.onFailure(response?.status, response?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    // On a transport or parse error the body may be absent, so the callback can
                    // receive null status and message.
                    val body = response?.body()
                    callback.onFailure(body?.status, body?.message)
                }
            })
    }

    /**
     * The remote id goes out as the oppositeId query parameter; a null id is passed to OkGo
     * unchanged.
     */
    fun beforeEndToEndChat(remoteId: String?, callback: BaseRequestCallback<FriendCryptoResponse>) {
        OkGo.get<BaseNetworkRequest2<FriendCryptoResponse>>("https://api.chat-backend.example/single_netty/beforeEndToEndChat")
            .headers("Authorization", getUserInfo()?.token)
            .params("oppositeId", remoteId)
            .execute(object : JsonCallback<BaseNetworkRequest2<FriendCryptoResponse>>() {
                override fun onSuccess(response: BaseNetworkRequest2<FriendCryptoResponse>?) {
                    super.onSuccess(response)
                    if (response?.isSuccess == true) {
                        callback.onSuccess(response.data)
                    } else {
                        callback.onFailure(response?.status, response?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<FriendCryptoResponse>>?) {
                    super.onError(response)
                    val body = response?.body()
                    callback.onFailure(body?.status, body?.message)
                }
            })
    }

    /**
     * Runs on the calling thread; execute sits outside the try, so a network IOException reaches
     * the caller, while parse failures end in null.
     */
    @Throws(IOException::class)
    fun beforeEndToEndChat(remoteId: String?): FriendCryptoResponse? {
        val response = OkGo.get<Any>("https://api.chat-backend.example/single_netty/beforeEndToEndChat")
            .headers("Authorization", getUserInfo()?.token)
            .params("oppositeId", remoteId)
            .execute()
        try {
            // An absent body or non-JSON text throws here and is absorbed by the catch below.
            val json = JSONObject(response.body()?.string())
            val status = json.getInt("status")
            // Checks the status field inside the JSON body, not the HTTP code; for example,
            // {"status":500} returns null.
            if (status == 200) {
                val data = json.getJSONObject("data").toString()
                return Gson().fromJson(data, FriendCryptoResponse::class.java)
            }
        } catch (e: Exception) {

        }
        return null
    }

    /**
     * 同步获取群聊用户密钥
     */
    fun getGroupUserKeysSynchronize(oppositeIds: List<Long>?): List<FriendCryptoResponse>? {
        // Wraps the id list in GroupUserKeysModel so the server receives an object, not a bare
        // array.
        val json = GsonHelper.toJson(GroupUserKeysModel(oppositeIds))
        val response = OkGo.post<Any>("https://api.chat-backend.example/group_netty/getGroupUserKeys")
            .headers("Authorization", getUserInfo()?.token)
            .upJson(json)
            .execute()
        try {
            val JsonObject = JSONObject(response.body()?.string())
            // Logs the whole response body at error level on every call, success included.
            Log.e("getGroupUserKeys", JsonObject.toString())
            val status = JsonObject.getInt("status")
            if (status == 200) {
                val data = JsonObject.getJSONArray("data").toString()
                // A TypeToken keeps the element type at runtime so Gson builds
                // FriendCryptoResponse objects rather than maps; the safe cast yields null if the
                // result is not a list.
                val type = object : TypeToken<List<FriendCryptoResponse>>() {}.type
                return Gson().fromJson<Any>(data, type) as? MutableList<FriendCryptoResponse>
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * 获取群聊用户密钥
     */
    fun getGroupUserKeys(
        oppositeIds: MutableList<Long>?,
        callback: BaseRequestCallback<List<FriendCryptoResponse>>
    ) {
        val json = GsonHelper.toJson(GroupUserKeysModel(oppositeIds))
        OkGo.post<BaseNetworkRequest2<List<FriendCryptoResponse>>>("https://api.chat-backend.example/group_netty/getGroupUserKeys")
            .headers("Authorization", getUserInfo()?.token)
            .upJson(json)
            .execute(object : JsonCallback<BaseNetworkRequest2<List<FriendCryptoResponse>>>() {
                override fun onSuccess(response: BaseNetworkRequest2<List<FriendCryptoResponse>>?) {
                    super.onSuccess(response)
                    if (response?.isSuccess == true) {
                        callback.onSuccess(response.data)
                    } else {
                        callback.onFailure(response?.status, response?.message)
                    }
                }

                // Unlike the other error handlers, this one reports the HTTP code and message of
                // the Response rather than fields of the decoded body.
                override fun onError(response: Response<BaseNetworkRequest2<List<FriendCryptoResponse>>?>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }

            })
    }

    /**
     * 获取用户密钥存储情况
     */
    fun getOneTimeKeyCount(callback: BaseRequestCallback<OneTimeKeyCountResponse>) {
        // The request is built before the token check; with no token, neither onSuccess nor
        // onFailure is ever called, so the caller gets no answer.
        val request = OkGo.get<BaseNetworkRequest2<OneTimeKeyCountResponse>>("https://api.chat-backend.example/user_netty/getOneTimeKeyCount")
        // The request is only sent when a token is stored
        getUserInfo()?.token?.let { token ->
            request.headers("Authorization", token)
                .execute(object : JsonCallback<BaseNetworkRequest2<OneTimeKeyCountResponse>>() {
                    override fun onSuccess(response: BaseNetworkRequest2<OneTimeKeyCountResponse>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }

                    override fun onError(response: Response<BaseNetworkRequest2<OneTimeKeyCountResponse>>?) {
                        super.onError(response)
                        val body = response?.body()
                        callback.onFailure(body?.status, body?.message)
                    }
                })
        }
    }

    /**
     * 同步获取用户密钥存储情况
     */
    fun getOneTimeKeyCountSynchronize(): OneTimeKeyCountResponse? {
        // Assigned only on a status of 200; every other path returns null at the end.
        var oneTimeKeyCountResponse: OneTimeKeyCountResponse?
        try {
            val request = OkGo.get<Any>("https://api.chat-backend.example/user_netty/getOneTimeKeyCount")
            // The request is only sent when a token is stored
            getUserInfo()?.token?.let { token ->
                val response = request.headers("Authorization", token)
                    .execute()
                val json = JSONObject(response.body()?.string())
                val status = json.getInt("status")
                if (status == 200) {
                    // The data field is read as a string and then parsed by Gson into the response
                    // type.
                    oneTimeKeyCountResponse =
                        Gson().fromJson(json.getString("data"), OneTimeKeyCountResponse::class.java)
                    return oneTimeKeyCountResponse
                }
            }
        } catch (e: Exception) {

        }
        // Reached when no token is stored, the status is not 200, or anything inside the try
        // threw, network errors included.
        return null
    }

    /**
     * 递增密钥并存储服务器
     */
    fun incrementOneTimeKey(oneTimeKeys: RefreshPreKeyModel, callback: BaseRequestCallback<Any>?) {
        // The callback is optional; with null, the upload still runs and its result is dropped
        // through the safe calls.
        OkGo.post<BaseNetworkRequest2<Any>>("https://api.chat-backend.example/user_netty/incrementOneTimeKey")
            .headers("Authorization", getUserInfo()?.token)
            .upJson(Gson().toJson(oneTimeKeys))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                override fun onSuccess(response: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(response)
                    if (response?.isSuccess == true) {
                        callback?.onSuccess(response.data)
                    } else {
                        callback?.onFailure(response?.status, response?.message)
                    }
                }

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    val body = response?.body()
                    callback?.onFailure(body?.status, body?.message)
                }
            })
    }
}
