/*
 * Wraps the group HTTP endpoints in one singleton, in two styles. Blocking methods call OkGo's
 * execute() on the calling thread and parse the status/data envelope with org.json. They build
 * lists or objects with Gson or fastjson, and return null on any non-200 status or swallowed
 * exception, so on Android they must run off the UI thread. Asynchronous methods pass a
 * JsonCallback that unwraps BaseNetworkRequest2 and forwards data, or status and message, to a
 * BaseRequestCallback or to lambdas. Some requests carry the AppSharePre token as Authorization,
 * and the acknowledgement and offline-message calls also send the user's Base64-encoded public
 * identity key.
 */
package com.evnovik.im.common.utils

import android.util.Log
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.listener.JsonCallback
import com.evnovik.im.common.signal.crypto.IdentityKeyUtil
import com.evnovik.im.core.base.BaseNetworkRequest2
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddGroupMemberModel
import com.evnovik.im.core.model.CreateGroupModel
import com.evnovik.im.core.model.ForbidModel
import com.evnovik.im.core.model.ForbidSpeakModel
import com.evnovik.im.core.model.GroupMsgAckModel
import com.evnovik.im.core.model.GroupOperateModel
import com.evnovik.im.core.response.FriendCryptoResponse
import com.evnovik.im.core.response.ThousandResponse
import org.json.JSONArray
import org.json.JSONObject

object GroupInterface {
    //请求群成员
    fun getGroupMemberSynchronize(roomId: String?): MutableList<GroupMember>? {
        // Stays null unless a token exists, the body parses and status is 200; any exception,
        // including a missing "data" array or an unparseable body, is swallowed and leaves it
        // null.
        var groupMembers: MutableList<GroupMember>? = null
        try {
            // With no stored token the block is skipped and nothing is sent; inside apply the
            // token is the receiver, so `this` is the Authorization value.
            AppSharePre.getToken()?.apply {
                val response = OkGo.get<String>("https://api.example/group_netty/getGroupMember")
                    .headers("Authorization", this)
                    .params("roomId", roomId)
                    .execute()
                // A null body gives JSONObject(null), which throws and lands in the empty catch.
                val json = JSONObject(response.body()?.string())
                val state = json.getInt("status")
                if (state == 200) {
                    val array: JSONArray = json.getJSONArray("data")
                    // Gson builds an ArrayList for a List type token, so the safe cast to
                    // MutableList succeeds; an unexpected type yields null rather than an
                    // exception.
                    groupMembers = Gson().fromJson<Any>(array.toString(), object :
                        TypeToken<List<GroupMember>>() {}.type) as? MutableList<GroupMember>
                }
            }
        } catch (e: Exception) {
        }
        return groupMembers
    }

    //同步获取群组列表
    fun getGroupListSynchronize(): List<GroupInfo>? {
        // Same envelope handling as getGroupMemberSynchronize, but it returns straight from inside
        // apply; that return leaves the whole function because apply is inline.
        try {
            AppSharePre.getToken()?.apply {
                val response =
                    OkGo.get<String>("https://api.example/group_netty/getGroupList").headers("Authorization", this)
                        .execute()
                val json = JSONObject(response.body()?.string())
                if (json.getInt("status") == 200) {
                    val array: JSONArray = json.getJSONArray("data")
                    return Gson().fromJson<Any>(array.toString(), object :
                        TypeToken<List<GroupInfo>>() {}.type) as? MutableList<GroupInfo>
                }
            }
        } catch (e: Exception) {
        }
        // Reached on a missing token, a non-200 status or any swallowed exception.
        return null
    }

    //获取群组信息
    fun getGroupInfo(roomId: String?, callback: BaseRequestCallback<GroupInfo>) {

        // No Authorization header is set here, unlike createGroup or msgAck; the outcome arrives
        // later on the JsonCallback, after this method has returned.
        val postRequest = OkGo.get<BaseNetworkRequest2<GroupInfo>>("https://api.example/group_netty/groupInfo")
        postRequest.params("roomId", roomId)

        postRequest.execute(object : JsonCallback<BaseNetworkRequest2<GroupInfo>>() {
            override fun onError(response: Response<BaseNetworkRequest2<GroupInfo>>?) {
                super.onError(response)
                // Failure reports the status and message from the parsed body, so both may be null
                // when the error left no body.
                val baseNetworkRequest = response?.body()
                callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
            }

            override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<GroupInfo>?) {
                super.onSuccess(baseNetworkRequest)
                // Only a non-null envelope with isSuccess reaches onSuccess; a parsed but
                // unsuccessful envelope goes to onFailure with its own status and message.
                if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                    callback.onSuccess(baseNetworkRequest.data)
                } else {
                    callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                }
            }
        })
    }

    fun settingForbidAdd(roomId: String?, forbidChat: Boolean, callback: BaseRequestCallback<Any>) {
        // forbidChat is inverted into the flag: true sends isForbidAdd = 0, false sends 1.
        // roomId?.toLong() runs before the request, so a non-numeric roomId throws
        // NumberFormatException to the caller, while a null roomId is sent as null.
        OkGo.put<BaseNetworkRequest2<Any>>("https://api.example/group/roomInfo/settingForbidAdd")
            .upJson(Gson().toJson(
                ForbidModel(
                    roomId = roomId?.toLong(),
                    isForbidAdd = if (forbidChat) 0 else 1
                )
            ))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    // Failures here carry the HTTP response code and message, not the envelope
                    // fields.
                    callback.onFailure(response?.code(), response?.message())
                }

                override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(baseNetworkRequest)
                    // Success is reported for any completed response without checking isSuccess;
                    // null data becomes an empty string so the callback always gets a non-null
                    // value.
                    callback.onSuccess(baseNetworkRequest?.data ?: "")
                }
            })
    }

    /**
     * Blocking; returns the member list on status 200, otherwise null, after queuing a toast for
     * the non-200 cases.
     */
    fun addGroupMemberSynchronize(model: AddGroupMemberModel): MutableList<GroupMember>? {
        var groupMembers: MutableList<GroupMember>? = null
        try {
            // Unlike the other blocking calls the token is passed as is, so the request is not
            // skipped when getToken() returns null.
            val response = OkGo.post<String>("https://api.example/group_netty/addGroupMember")
                .headers("Authorization", AppSharePre.getToken())
                .upJson(GsonHelper.toJson(model))
                .execute()
            val json = JSONObject(response.body()?.string())
            val state = json.getInt("status")
            if (state == 200) {
                val array: JSONArray = json.getJSONArray("data")
                groupMembers = Gson().fromJson<Any>(array.toString(), object :
                    TypeToken<List<GroupMember>>() {}.type) as? MutableList<GroupMember>
            } else if (state == 4009) {
                ThreadUtil.executeMainThread(ConflictToastRunnable(json))
            } else {
                ThreadUtil.executeMainThread(ErrorToastRunnable(json))
            }
        } catch (e: Exception) {
        }
        return groupMembers
    }

    fun disbandGroup(roomId: String?, callback: BaseRequestCallback<GroupInfo>) {

        // The body is built as a raw JSONObject holding roomId as a string, not through GsonHelper
        // as in the neighbouring calls.
        val stringBuffer = JSONObject()
        stringBuffer.put("roomId", roomId)

        // Sent with PUT and no Authorization header; the outcome is delivered only through the
        // callback.
        OkGo.put<BaseNetworkRequest2<GroupInfo>>("https://api.example/group_netty/dissolved")
            .upJson(stringBuffer)
            .execute(object : JsonCallback<BaseNetworkRequest2<GroupInfo>>() {

                override fun onError(response: Response<BaseNetworkRequest2<GroupInfo>>?) {
                    super.onError(response)
                    val baseNetworkRequest = response?.body()
                    callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                }

                override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<GroupInfo>?) {
                    super.onSuccess(baseNetworkRequest)
                    if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                        callback.onSuccess(baseNetworkRequest.data)
                    } else {
                        callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                    }
                }
            })
    }

    //创建群组
    fun createGroup(model: CreateGroupModel, callback: BaseRequestCallback<GroupInfo>) {
        // The request object is created first but only configured and executed when a token
        // exists; without a token nothing is sent and the callback is never invoked.
        val postRequest = OkGo.post<BaseNetworkRequest2<GroupInfo>>("https://api.example/group_netty/createGroup")
        AppSharePre.getToken()?.let { token ->
            postRequest.headers("Authorization", token)
                .upJson(GsonHelper.toJson(model))
                .execute(object : JsonCallback<BaseNetworkRequest2<GroupInfo>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<GroupInfo>>?) {
                        super.onError(response)
                        // Transport errors report the HTTP code and message, while unsuccessful
                        // envelopes report the envelope's status and message.
                        callback.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<GroupInfo>?) {
                        super.onSuccess(baseNetworkRequest)
                        if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                            callback.onSuccess(baseNetworkRequest.data)
                        } else {
                            callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                        }
                    }
                })
        }
    }

    //获取群组列表
    fun getGroupList(callback: BaseRequestCallback<ArrayList<GroupInfo>>) {

        // Same envelope checks as the async getGroupInfo, with no token header; the blocking
        // counterpart is getGroupListSynchronize, which returns List<GroupInfo>? instead of using
        // a callback.
        OkGo.get<BaseNetworkRequest2<ArrayList<GroupInfo>>>("https://api.example/group_netty/getGroupList")
            .execute(object : JsonCallback<BaseNetworkRequest2<ArrayList<GroupInfo>>>() {

                override fun onError(response: Response<BaseNetworkRequest2<ArrayList<GroupInfo>>>?) {
                    super.onError(response)
                    val baseNetworkRequest = response?.body()
                    callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                }

                override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<ArrayList<GroupInfo>>?) {
                    super.onSuccess(baseNetworkRequest)
                    if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                        callback.onSuccess(baseNetworkRequest.data)
                    } else {
                        callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                    }
                }
            })
    }

    /**
     * Nothing is returned and no callback is taken, so callers learn nothing of the outcome; the
     * whole message list is serialized into one JSON array body.
     */
    fun cryptoGroupPush(messages: List<ChatMessage>) {
        val url = "https://api.example/group_netty/encryptGroupPush"
        val postRequest = OkGo.post<BaseNetworkRequest2<Any>>(url)
        AppSharePre.getToken()?.let { token ->
            postRequest.headers("Authorization", token)
                .upJson(GsonHelper.toJson(messages))
                .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                    override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<Any>?) {
                        super.onSuccess(baseNetworkRequest)
                        if (baseNetworkRequest != null && baseNetworkRequest.isSuccess) {
                            // Non-null data is turned into a string and passed to AESUtils.decrypt
                            // only for logging; null data passes null.
                            var receiptsBatchId: String? = null
                            val data = baseNetworkRequest.data
                            if (null != data) {
                                receiptsBatchId = data.toString()
                            }
                            LogUtils.e("cryptoGroupPush", AESUtils.decrypt(receiptsBatchId))
                        } else {
                            if (baseNetworkRequest != null && baseNetworkRequest.status == 9998) {
                                val cryptoList = Gson().fromJson<Any>(baseNetworkRequest.data?.toString(), object :
                                    TypeToken<List<FriendCryptoResponse>>() {}.type) as? MutableList<FriendCryptoResponse>
                            }
                        }
                    }
                })
        }
    }

    //加密获取离线消息列表
    fun getGroupOfflineMessageListV129(roomId: String): ArrayList<ChatMessage>? {
        // Without stored personal info nothing is requested and null is returned.
        val personalInfo = AppSharePre.getPersonalInfo()
        if (personalInfo != null) {
            // This key lookup runs outside the try, so anything it throws reaches the caller.
            val identityKeyPair =
                IdentityKeyUtil.getIdentityKeyPair(AppContextWrapper.getApplicationContext(), personalInfo.id.toLong())
            try {
                val response =
                    OkGo.get<Any>("https://api.example/group_netty/pullGroupMsgV129").params("roomId", roomId)
                        .params(
                            "remoteIdentityKey",
                            Base64.encodeBytes(identityKeyPair.publicKey?.serialize())
                        )
                        .execute()
                val json = org.json.JSONObject(response.body()?.string())
                if (json.getInt("status") == 200) {
                    // The data field holds a JSON string whose offlineSessionModels array is
                    // parsed with fastjson; the cast to ArrayList sits inside the try, so a cast
                    // or parse failure is printed and yields null.
                    val dataJson = JSON.parseObject(json.getString("data"))
                    return JSON.parseArray(dataJson.getString("offlineSessionModels"), ChatMessage::class.java) as ArrayList<ChatMessage>
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        return null
    }

    //通知消息已接收
    fun msgAck(roomId: String?, groupAckModels: List<Long>, callback: BaseRequestCallback<List<ChatMessage>>) {
        // An empty id list returns without sending anything and without calling the callback.
        if (groupAckModels.isEmpty()) {
            return
        }
        // A missing stored id falls back to 0L for the key lookup.
        val identityKeyPair = IdentityKeyUtil.getIdentityKeyPair(AppContextWrapper.getApplicationContext(), AppSharePre.getId()?.toLong() ?: 0L)
        val remoteIdentity = Base64.encodeBytes(identityKeyPair.publicKey?.serialize())
        val postRequest = OkGo.post<BaseNetworkRequest2<String>>("https://api.example/group_netty/msgAck")
        AppSharePre.getToken()?.let { token ->
            postRequest.headers("Authorization", token)
            // The ack body combines the message ids, the Base64 public key and the numeric roomId;
            // a non-numeric roomId throws NumberFormatException here, before execute.
            val groupMsgAckModel = GroupMsgAckModel(groupAckModels,remoteIdentity,roomId?.toLong())
            postRequest.upJson(GsonHelper.toJson(groupMsgAckModel))
            postRequest.execute(object : JsonCallback<BaseNetworkRequest2<String>>() {

                override fun onError(response: Response<BaseNetworkRequest2<String>>?) {
                    super.onError(response)
                    val baseNetworkRequest = response?.body()
                    callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                }

                override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<String>?) {
                    super.onSuccess(baseNetworkRequest)
                    if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                        // The response data is a ciphertext string; it is decrypted with AESUtils
                        // and the plaintext parsed by fastjson into ChatMessage objects.
                        val messages = JSON.parseArray(AESUtils.decrypt(baseNetworkRequest.data),
                            ChatMessage::class.java)
                        if (messages.isNotEmpty()) {
                            callback.onSuccess(messages as ArrayList<ChatMessage>)
                        }

                    } else {
                        callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                    }
                }
            })
        }
    }

    //加密后通知消息已接收
    fun msgAckV129(roomId: String?, groupAckModels: List<Long>): ArrayList<ChatMessage>? {
        // Blocking counterpart of msgAck: an empty list returns null before the key lookup, the
        // same body is sent without an Authorization header, and the reply's data is parsed
        // directly with Gson rather than decrypted.
        if (groupAckModels.isEmpty()) {
            return null
        }
        val identityKeyPairString =
            IdentityKeyUtil.getIdentityKeyPair(AppContextWrapper.getApplicationContext(), AppSharePre.getId()?.toLong() ?: 0L)
        val remoteIdentity = Base64.encodeBytes(identityKeyPairString.publicKey?.serialize())
        try {
            val response = OkGo.post<Any>("https://api.example/group_netty/msgAckV129")
                .upJson(GsonHelper.toJson(GroupMsgAckModel(groupAckModels,remoteIdentity,roomId?.toLong())))
                .execute()
            // The inner try catches parse failures of the reply, the outer one failures of
            // building or executing the request; both print the stack trace and fall through to
            // null.
            try {
                val json = JSONObject(response.body()?.string())
                if (json.getInt("status") == 200) {
                    // Gson yields an ArrayList for the List token, so the safe cast keeps the
                    // list; any other shape gives null.
                    return Gson().fromJson<Any>(json.getString("data"), object :
                        TypeToken<List<ChatMessage>>() {}.type) as? ArrayList<ChatMessage>
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return null
    }

    //禁言接口
    fun postMemberMutes(
        model: ForbidSpeakModel,
        callback: BaseRequestCallback<Any>,
    ) {
        // PUT with the ForbidSpeakModel serialized by GsonHelper; transport errors report the HTTP
        // code and message, unsuccessful envelopes their status and message.
        val url = "https://api.example/group/group-operate/forbid-setting"
        OkGo.put<BaseNetworkRequest2<Any>>(url)
            .upJson(GsonHelper.toJson(model))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }

                override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(baseNetworkRequest)
                    if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                        callback.onSuccess(baseNetworkRequest.data)
                    } else {
                        callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                    }
                }
            })
    }

    //添加管理员
    fun postManagersGroup(model: GroupOperateModel, callback: BaseRequestCallback<Any>) {
        // Adding uses POST, while deleteManagersGroup sends the same GroupOperateModel with PUT;
        // both report results the same way.
        OkGo.post<BaseNetworkRequest2<Any>>("https://api.example/group/group-member/admin-add")
            .upJson(GsonHelper.toJson(model))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }

                override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(baseNetworkRequest)
                    if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                        callback.onSuccess(baseNetworkRequest.data)
                    } else {
                        callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                    }
                }
            })
    }

    //移除管理员
    fun deleteManagersGroup(model: GroupOperateModel, callback: BaseRequestCallback<Any>) {
        // Mirrors postManagersGroup apart from the method and endpoint, so changes to result
        // handling belong in both.
        OkGo.put<BaseNetworkRequest2<Any>>("https://api.example/group/group-member/admin-remove")
            .upJson(GsonHelper.toJson(model))
            .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {

                override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }

                override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<Any>?) {
                    super.onSuccess(baseNetworkRequest)
                    if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                        callback.onSuccess(baseNetworkRequest.data)
                    } else {
                        callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                    }
                }
            })
    }

    //获取群组设置
    fun getRoomSetting(roomId: String?, callback: BaseRequestCallback<RoomSettingRecords>) {
        // Transport failures carry the HTTP code and message; unsuccessful envelopes carry their
        // status and message.
        OkGo.get<BaseNetworkRequest2<RoomSettingRecords>>("https://api.example/friend_netty/room/setting")
            .params("roomId", roomId)
            .execute(object : JsonCallback<BaseNetworkRequest2<RoomSettingRecords>>() {

                override fun onError(response: Response<BaseNetworkRequest2<RoomSettingRecords>>?) {
                    super.onError(response)
                    callback.onFailure(response?.code(), response?.message())
                }

                override fun onSuccess(baseNetworkRequest: BaseNetworkRequest2<RoomSettingRecords>?) {
                    super.onSuccess(baseNetworkRequest)
                    if (null != baseNetworkRequest && baseNetworkRequest.isSuccess) {
                        callback.onSuccess(baseNetworkRequest.data)
                    } else {
                        callback.onFailure(baseNetworkRequest?.status, baseNetworkRequest?.message)
                    }
                }
            })
    }

    /**
     * Lambda-based variant: success receives the envelope's data only when isSuccess is true,
     * while a null body, an unsuccessful envelope or a transport error all call failed with no
     * details.
     */
    fun generateThousands(success:(thousand:ThousandResponse)->Unit,failed:()->Unit){
        OkGo.get<BaseNetworkRequest2<ThousandResponse>>("https://api.example/group_netty/group/thousand").execute(object : JsonCallback<BaseNetworkRequest2<ThousandResponse>>(){
            override fun onError(response: Response<BaseNetworkRequest2<ThousandResponse>>?) {
                super.onError(response)
                failed.invoke()
            }

            override fun onSuccess(body: BaseNetworkRequest2<ThousandResponse>?) {
                super.onSuccess(body)
                // `body?.isSuccess == true` is false for a null body, so inside this branch body
                // is smart-cast to non-null.
                if (body?.isSuccess==true){
                    success(body.data)
                }else{
                    failed.invoke()
                }
            }
        })
    }

    /**
     * Blocking overload of getGroupInfo: returns the parsed GroupInfo only for an HTTP success
     * whose JSON status is 200, and null otherwise.
     */
    fun getGroupInfo(roomId: String?):GroupInfo?{
        try {
        OkGo.get<Any>("https://api.example/group_netty/groupInfo")
            .params("roomId", roomId)
            .execute().apply {
                try {
                    // isSuccessful covers HTTP 2xx codes; any other code skips parsing and falls
                    // through to null.
                    if (isSuccessful){
                        val result = body()?.string()
                        // The raw response text is logged in full before parsing.
                        Log.e("MessageHelperGroup","getGroupInfo$result")
                        val json = org.json.JSONObject(result)
                        if (json.getInt("status") == 200) {
                            return Gson().fromJson(json.getString("data"), GroupInfo::class.java)
                        }
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                } finally {
                    // Closing after string() has already read the body is harmless; on the non-2xx
                    // path it releases the unread body.
                    body()?.close()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
