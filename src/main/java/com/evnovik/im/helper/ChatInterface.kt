/*
 * Wraps the chat server's HTTP endpoints for favorites, friends, groups, system notices and
 * offline messages in one object, plus two helpers that Signal-encrypt message text or location.
 * Callback-style methods build an OkGo request with a JSON body or query parameters and often add
 * an Authorization header with the current token. They then pass the reply to a JsonCallback,
 * which hands either the payload or a status and message to the caller's BaseRequestCallback.
 * Several other methods run a blocking execute and return a value directly, parsing the raw JSON
 * themselves and yielding null when the status is not 200 or parsing throws. Favoriting messages
 * first uploads each message's file through UpDownloadHelper and posts the batch only after every
 * upload has reported back. The only state held is the last-read user info, which every call to
 * getUserInfo overwrites.
 */
package com.evnovik.im.helper

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.alibaba.fastjson.JSON
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.JsonCallback
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.signal.crypto.IdentityKeyUtil
import com.evnovik.im.common.signal.crypto.SignalWrapper
import com.evnovik.im.common.utils.AESUtils
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.core.base.BaseNetworkRequest2
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.AddFriendModel
import com.evnovik.im.core.model.ChatSystemDetailModel
import com.evnovik.im.core.model.DeleteRequestRecordModel
import com.evnovik.im.core.model.FavoriteAddResponse
import com.evnovik.im.core.model.FavoriteModel
import com.evnovik.im.core.model.GroupAvatarModel
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.MsgAckModel
import com.evnovik.im.core.model.MyMemberBean
import com.evnovik.im.core.model.NewFavoriteModel
import com.evnovik.im.core.model.QRCodeResponse
import com.evnovik.im.core.model.QuitGroupModel
import com.evnovik.im.core.model.ReportModel
import com.evnovik.im.core.model.RoomSettingModel
import com.evnovik.im.core.model.SystemNoticeModel
import com.evnovik.im.core.model.TopOrMuteModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.VerifyParams
import com.evnovik.im.core.response.AddFriendResponse
import com.evnovik.im.core.response.BaseListResponse
import com.evnovik.im.core.response.FileResponse
import com.evnovik.im.core.response.OfflineSessionResponse
import org.json.JSONException
import org.json.JSONObject
import org.litepal.crud.DataSupport

object ChatInterface {
    /**
     * Written only by getUserInfo, which reloads it from AppSharePre on each call, so it never
     * carries a value from one request to the next.
     */
    private var userInfo: UserInfo? = null

    /**
     * 添加收藏
     */
    private fun addFavorite(list: ArrayList<NewFavoriteModel>, callback: BaseRequestCallback<FavoriteAddResponse>? = null) {
        // Posts the whole list wrapped in one FavoriteModel as a single request. It is private and
        // called only from addChatFavorite once every upload has finished, so sourceId and
        // measureInfo in each entry may already point at uploaded server files instead of the
        // message's own values.
        OkGo.post<BaseNetworkRequest2<FavoriteAddResponse>>("https://api.chat.example/single/chatFavoriteV1211/batch")
                .upJson(Gson().toJson(FavoriteModel(list)))
                .execute(object : JsonCallback<BaseNetworkRequest2<FavoriteAddResponse>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<FavoriteAddResponse>>?) {
                        super.onError(response)
                        // A transport failure reports the HTTP code and message from the OkGo
                        // response, not the server's status field. Both are null when the response
                        // itself is null.
                        callback?.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(data: BaseNetworkRequest2<FavoriteAddResponse>) {
                        super.onSuccess(data)
                        // On success the toast is shown and the caller's callback runs first. The
                        // same returned data is then passed to MessageDao.updateFavoriteTime, so
                        // that local update happens after the callback has returned.
                        if (data.isSuccess()) {
                            toast(MyApplication.getInstance().getString(R.string.add_favorite))
                            callback?.onSuccess(data.data)
                            MessageDao.updateFavoriteTime(data.data)
                        } else {
                            callback?.onFailure(data.status, data.message)
                        }
                    }
                })
    }

    /**
     * 添加收藏(消息)
     */
    fun addChatFavorite(messages: ArrayList<ChatMessage>, chatType: Int, callback: BaseRequestCallback<FavoriteAddResponse>? = null) {
        // sourceData and newFavoriteData are filled in the same loop, so index i in one always
        // matches index i in the other. The upload callbacks below rely on that pairing to write
        // results back into the right favorite entry.
        val sourceData = ArrayList<ChatMessage>()
        //将 favorite转换为对应的NewFavoriteModel
        val newFavoriteData = ArrayList<NewFavoriteModel>()
        // Keeps only messages for which DataHelper.isFilterMessage returns true; the rest get no
        // upload and are covered by the tip toast below. Each kept message is copied field by
        // field, with roomType taken from the chatType argument rather than from the message.
        messages.filter { DataHelper.isFilterMessage(it) }.forEach {
            sourceData.add(it)
            newFavoriteData.add(NewFavoriteModel(
                    isCryptoMessage = it.getIsCryptoMessage(),
                    duration = it.duration,
                    content = it.content,
                    fileName = it.fileName,
                    fileSize = it.fileSize,
                    fileKey = it.fileKey,
                    locationInfo = it.locationInfo,
                    measureInfo = it.measureInfo,
                    msgId = it.messageId,
                    roomType = chatType,
                    sender = it.sender,
                    sourceId = it.sourceId,
                    type = it.type
            )
            )
        }
        if (!sourceData.isNullOrEmpty()) {
            // A size mismatch means the filter dropped at least one message, yet the remaining
            // ones are still favorited. Example: 3 messages selected and 2 pass, so the tip is
            // shown once and 2 uploads start.
            if (sourceData.size != messages.size) {
                toast(AppContextWrapper.getApplicationContext().getString(R.string.favorite_fail_tip_not_download))
            }
            // 向文件服务器上传文件，全部回调后再提交收藏
            var count = 0
            sourceData.forEachIndexed { index, favoriteS ->
                UpDownloadHelper.uploadFile(favoriteS, newFavoriteData[index], object : UpDownloadInterface.OnUploadCallback {
                    // A failed upload still counts toward completion, so one bad file does not
                    // block the batch. Its entry is sent with the sourceId and measureInfo copied
                    // from the message, and any error message is shown as a toast.
                    override fun onFailure(message: String?) {
                        count++
                        if (message != null) {
                            toast(message)
                        }
                        if (count == sourceData.size) {
                            addFavorite(newFavoriteData, callback)
                        }
                    }

                    override fun onProgress(progress: Progress?) {
                    }

                    // The first FileResponse's id replaces the entry's sourceId. If that id is
                    // null, the safe calls set sourceId to null, and an empty list leaves the
                    // copied value in place.
                    override fun onSuccess(list: ArrayList<FileResponse>) {
                        if (list.size > 0) {
                            newFavoriteData[index].sourceId = list[0]?.id?.toString()
                        }
                        // A second file result supplies the frame: measureInfo is parsed into a
                        // MeasureModel with fastjson, frameUrl is set from
                        // UpDownloadInterface.getImageUrl, and the model is serialized back. This
                        // is skipped when the entry has no measureInfo to parse.
                        if (list.size > 1 && list[1] != null && !newFavoriteData[index].measureInfo.isNullOrEmpty()) {
                            val measureModel = JSON.parseObject(newFavoriteData[index].measureInfo, MeasureModel::class.java)
                            measureModel.frameUrl = UpDownloadInterface.getImageUrl(list[1]?.id)
                            newFavoriteData[index].measureInfo = JSON.toJSONString(measureModel)
                        }
                        count++
                        if (count == sourceData.size) {
                            addFavorite(newFavoriteData, callback)
                        }
                    }


                })
            }
        } else {
            // When no message passes the filter, only the tip is shown. No upload or request
            // starts and the callback is never invoked.
            toast(AppContextWrapper.getApplicationContext().getString(R.string.favorite_fail_tip_not_download))
        }
    }


    /**
     * 添加好友
     */
    fun addFriendRequest(mark: String, receiveId: String, requestType: Int, callback: BaseRequestCallback<AddFriendResponse>) {
        // Sends receiveId, mark and requestType in an AddFriendModel with the token header.
        // onError reads status and message from the parsed body, which is null when nothing was
        // parsed, so the callback may receive two nulls.
        OkGo.post<BaseNetworkRequest2<AddFriendResponse>>("https://api.chat.example/friend_netty/addFriend")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(Gson().toJson(AddFriendModel(receiveId, mark, requestType)))
                .execute(object : JsonCallback<BaseNetworkRequest2<AddFriendResponse>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<AddFriendResponse>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(data: BaseNetworkRequest2<AddFriendResponse>?) {
                        super.onSuccess(data)
                        // Comparing with true treats a null body the same as a server-side failure
                        // and routes it to onFailure with null fields.
                        if (data?.isSuccess() == true) {
                            callback.onSuccess(data.data)
                        } else {
                            callback.onFailure(data?.status, data?.message)
                        }
                    }
                })
    }

    /**
     * 举报用户
     */
    fun complaint(complaintMsg: String?, complaintUserId: String?, complaintTypeId: Int, callback: BaseRequestCallback<Any>) {
        // Sends a ReportModel serialized by GsonHelper rather than a fresh Gson. The payload's
        // data field is forwarded unchanged and may be null, since its type is Any.
        OkGo.post<BaseNetworkRequest2<Any>>("https://api.chat.example/friend_netty/complaintFriend")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(GsonHelper.toJson(ReportModel(complaintUserId, complaintMsg, complaintTypeId)))
                .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                        super.onSuccess(data)
                        if (data?.isSuccess() == true) {
                            callback.onSuccess(data.data)
                        } else {
                            callback.onFailure(data?.status, data?.message)
                        }
                    }
                })
    }

    /**
     * 删除收藏
     */
    fun deleteChatFavorite(id: Long, callback: BaseRequestCallback<Any>? = null) {
        // Deletes by appending the numeric favorite id to the path. A null payload is replaced
        // with an empty string so onSuccess always gets a non-null value. With no callback, the
        // reply is parsed and then ignored.
        OkGo.delete<BaseNetworkRequest2<Any>>("https://api.chat.example/single/chatFavoriteV1211/" + id)
                .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                        super.onError(response)
                        callback?.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(data: BaseNetworkRequest2<Any>?) {
                        super.onSuccess(data)
                        if (data?.isSuccess() == true) {
                            callback?.onSuccess(data.data ?: "")
                        } else {
                            callback?.onFailure(data?.status, data?.message)
                        }
                    }
                })
    }

    /**
     * 加密消息内容（加密内容包括 文本和位置信息
     */
    @Throws(IllegalArgumentException::class)
    fun encrypt(message: ChatMessage) {
        //在加密的时候默认使用SessionCipher进行加密
        val sessionCipher = message.sessionCipher
        // Encrypts in place with the message's sessionCipher. CARD and TEXT encrypt content,
        // LOCATION encrypts locationInfo, and every other type is left as is with cryptoType
        // unchanged. Call it once per message: a second call would encrypt the Base64 ciphertext
        // again, because only null or empty fields are skipped.
        when (message.type) {
            MessageType.CARD.type, MessageType.TEXT.type -> {
                if (!message.content.isNullOrEmpty()) {
                    val ciphertextMessage = SignalWrapper.encrypt(sessionCipher, message.content)
                    // The serialized ciphertext bytes are Base64-encoded so they fit the string
                    // field. cryptoType records the ciphertext message type next to the content.
                    val content = Base64.encodeBytes(ciphertextMessage.serialize())
                    message.content = content
                    message.cryptoType = ciphertextMessage.type
                }
            }
            MessageType.LOCATION.type -> {
                if (!message.locationInfo.isNullOrEmpty()) {
                    val ciphertext = SignalWrapper.encrypt(sessionCipher, message.locationInfo)
                    val locationInfo = Base64.encodeBytes(ciphertext.serialize())
                    message.locationInfo = locationInfo
                    message.cryptoType = ciphertext.type
                }
            }
        }
    }

    /**
     * 好友申请记录管理
     */
    fun friendRequest(modelId: String?, callback: BaseRequestCallback<Any>) {
        // Posts the record id in a DeleteRequestRecordModel. Unlike the other success paths in
        // this object, onSuccess hands the whole BaseNetworkRequest2 wrapper to the caller, not
        // its data field, and onError reports the HTTP code.
        OkGo.post<BaseNetworkRequest2<Any>>("https://api.chat.example/friend_netty/friendRequest")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(GsonHelper.toJson(DeleteRequestRecordModel(modelId)))
                .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                        super.onError(response)
                        callback.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<Any>) {
                        super.onSuccess(response)
                        if (response.isSuccess()) {
                            callback.onSuccess(response)
                        } else {
                            callback.onFailure(response.status, response.message)
                        }
                    }
                })
    }


    /**
     * 生成群二维码
     */
    fun generateGroupQRCode(roomId: String, callback: BaseRequestCallback<String>) {
        // GET with roomId as a query parameter. The QR link is assembled from the reply only on
        // success.
        OkGo.get<BaseNetworkRequest2<QRCodeResponse>>("https://api.chat.example/group_netty/group/qrcode")
                .headers("Authorization", getUserInfo()?.token)
                .params("roomId", roomId)
                .execute(object : JsonCallback<BaseNetworkRequest2<QRCodeResponse>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<QRCodeResponse>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<QRCodeResponse>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            // Joins urlHead, then the fixed group service base, then uri, with no
                            // separator added. StringBuilder appends a null part as the literal
                            // text null, so both fields are expected in a successful reply.
                            val data = StringBuilder()
                                    .append(response.data?.urlHead)
                                    .append("https://api.chat.example/group_netty")
                                    .append(response.data?.uri)
                                    .toString()
                            callback.onSuccess(data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }

                })
    }

    /**
     * 黑名单列表
     */
    fun getBlackList(callback: BaseRequestCallback<List<FriendInfo>>) {
        // Reads the blacklist with the token header and forwards the FriendInfo list exactly as
        // JsonCallback parsed it, including a null list.
        OkGo.get<BaseNetworkRequest2<List<FriendInfo>>>("https://api.chat.example/friend_netty/blacklist")
                .headers("Authorization", getUserInfo()?.token)
                .execute(object : JsonCallback<BaseNetworkRequest2<List<FriendInfo>>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<List<FriendInfo>>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<List<FriendInfo>>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })
    }

    /**
     * 获取收藏-会话列表
     */
    fun getChatFavorite(callback: BaseRequestCallback<List<FavoriteRecord>>? = null) {
        // Fetches all favorites. If a successful reply has a null list, the elvis return leaves
        // onSuccess early, so the caller gets neither onSuccess nor onFailure.
        OkGo.get<BaseNetworkRequest2<List<FavoriteRecord>>>("https://api.chat.example/single/chatFavoriteV1211")
                .execute(object : JsonCallback<BaseNetworkRequest2<List<FavoriteRecord>>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<List<FavoriteRecord>>>?) {
                        super.onError(response)
                        callback?.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(data: BaseNetworkRequest2<List<FavoriteRecord>>) {
                        super.onSuccess(data)
                        if (data.isSuccess()) {
                            callback?.onSuccess(data.data ?: return)
                        } else {
                            callback?.onFailure(data.status, data.message)
                        }
                    }
                })

    }


    /**
     * 按类型获取收藏列表（图片和视频合并查询）
     */
    fun getChatFavoriteSection(type: String, callback: BaseRequestCallback<List<FavoriteRecord>>? = null) {
        // Images and videos share one endpoint. A type equal to MessageType.IMAGE.type or
        // MessageType.VIDEO.type is sent as the imageAndVideo segment, and any other type string
        // is appended to the path unchanged. Unlike getChatFavorite, a null list is passed on to
        // onSuccess.
        OkGo.get<BaseNetworkRequest2<List<FavoriteRecord>>>("https://api.chat.example/single/chatFavoriteV1211/" + (if (type == MessageType.IMAGE.type || type == MessageType.VIDEO.type) "imageAndVideo" else type))
                .execute(object : JsonCallback<BaseNetworkRequest2<List<FavoriteRecord>>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<List<FavoriteRecord>>>?) {
                        super.onError(response)
                        callback?.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(data: BaseNetworkRequest2<List<FavoriteRecord>>) {
                        super.onSuccess(data)
                        if (data.isSuccess()) {
                            callback?.onSuccess(data.data)
                        } else {
                            callback?.onFailure(data.status, data.message)
                        }
                    }
                })

    }


    /**
     * 获取异步离线消息的公私钥数据
     */
    fun getChatSessionList(callback: BaseRequestCallback<ArrayList<OfflineSessionResponse>>) {
        // Looks up the local identity key pair by the user id as a Long, falling back to 0 when
        // there is no user info or id. The id must parse as a Long, since toLong throws before any
        // request is made. The public key is serialized and Base64-encoded.
        val identityPair = IdentityKeyUtil.getIdentityKeyPair(MyApplication.getInstants(), getUserInfo()?.id?.toLong()
                ?: 0).publicKey
        val remoteIdentityKey = Base64.encodeBytes(identityPair?.serialize())
        // The encoded public identity key travels as the remoteIdentityKey query parameter, and
        // the OfflineSessionResponse list from the reply is forwarded as is.
        OkGo.get<BaseNetworkRequest2<ArrayList<OfflineSessionResponse>>>("https://api.chat.example/friend_netty/getOfflineSession")
                .headers("Authorization", getUserInfo()?.token)
                .params("remoteIdentityKey", remoteIdentityKey)
                .execute(object : JsonCallback<BaseNetworkRequest2<ArrayList<OfflineSessionResponse>>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<ArrayList<OfflineSessionResponse>>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<ArrayList<OfflineSessionResponse>>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })
    }

    /**
     * 同步获取好友列表
     */
    fun getFriendListSynchronize(): ArrayList<FriendInfo>? {
        // Blocking GET: OkGo's execute runs on the calling thread, so this must not be called from
        // the Android main thread. Any exception from the network, a null body or JSON parsing is
        // swallowed and becomes null, and so does a status other than 200.
        return try {
            val response = OkGo.get<String>("https://api.chat.example/friend_netty/friends")
                    .headers("Authorization", getUserInfo()?.token)
                    .execute()
            val responseBody = response.body()?.string()
            val message = JSONObject(responseBody)
            if (message.getInt("status") == 200) {
                // Parses the data array again with Gson and a TypeToken for List<FriendInfo>. The
                // declared ArrayList return matches Gson's default List implementation.
                Gson().fromJson<ArrayList<FriendInfo>>(message.getJSONArray("data").toString(), object : TypeToken<List<FriendInfo>>() {}.type)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }

    }

    /**
     * 获取群聊队详情
     */
    fun getGroupInfo(roomId: String?, callback: BaseRequestCallback<GroupInfo>) {
        // Fetches details for roomId with the token header and forwards the GroupInfo. A missing
        // body status on error reaches the callback as null.
        OkGo.get<BaseNetworkRequest2<GroupInfo>>("https://api.chat.example/group_netty/groupInfo")
                .headers("Authorization", getUserInfo()?.token)
                .params("roomId", roomId)
                .execute(object : JsonCallback<BaseNetworkRequest2<GroupInfo>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<GroupInfo>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<GroupInfo>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })
    }

    /**
     * 获取群成员列表
     */
    fun getGroupMember(roomId: String, callback: BaseRequestCallback<ArrayList<GroupMember>>) {
        // Forwards the member list as parsed without writing it to GroupMemberDao. Storing the
        // members locally is up to the caller.
        OkGo.get<BaseNetworkRequest2<ArrayList<GroupMember>>>("https://api.chat.example/group_netty/getGroupMember")
                .headers("Authorization", getUserInfo()?.token)
                .params("roomId", roomId)
                .execute(object : JsonCallback<BaseNetworkRequest2<ArrayList<GroupMember>>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<ArrayList<GroupMember>>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<ArrayList<GroupMember>>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })
    }

    /**
     * 同步拉取离线消息（其他设备发给自己)
     */
    fun getOfflineMessageV129(roomId: String): ArrayList<ChatMessage>? {
        // Blocking. Without user info or with an empty id, it returns null and sends no request.
        // The id must be decimal text, because toLong and the identity key lookup run before the
        // try, so their exceptions reach the caller.
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo()?.id)) {
            val identityKeyPair = IdentityKeyUtil.getIdentityKeyPair(MyApplication.getInstants(), getUserInfo()?.id?.toLong()
                    ?: 0)
            try {
                // The room id and the Base64 public identity key are the only parameters sent.
                val response = OkGo.get<String>("https://api.chat.example/single_netty/getOfflineMsgV129")
                        .params("roomId", roomId)
                        .params("remoteIdentityKey", Base64.encodeBytes(identityKeyPair.publicKey?.serialize()))
                        .execute()
                val body = response.body()?.string()
                val jsonObject = JSONObject(body)
                // Only status 200 returns a list, parsed from the data string by fastjson and cast
                // to ArrayList. Any other status falls out of the when and, like a caught
                // exception, ends in the null below.
                when (jsonObject.getInt("status")) {
                    200 -> return JSON.parseArray(jsonObject.getString("data")
                            , ChatMessage::class.java) as ArrayList<ChatMessage>
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }


    /**
     * 本房间内最后一条他人发送的离线消息的时间戳
     */
    private fun getTimeStamp(roomId: String): Long {
        val chatMessages = DataSupport.select("timestamp").where("roomId=? and sender !=? and offlineMsg=?"
                , roomId, getUserInfo()?.id, "1").findLast(ChatMessage::class.java)
        return if (chatMessages != null) {
            chatMessages.timestamp
        } else 0L
    }

    /**
     * 同步拉取离线消息（自己发给其他用户的消息)
     */
    fun getOwnOfflineMessage(): ArrayList<ChatMessage>? {
        // Follows the same flow as getOfflineMessageV129 but sends the token header and no room or
        // key parameter. It is blocking, returns null without a user id, and returns null on a
        // non-200 status or any caught exception.
        if (getUserInfo() != null && !TextUtils.isEmpty(getUserInfo()?.id)) {
            try {
                val response = OkGo.get<String>("https://api.chat.example/single_netty/appMySendOffline")
                        .headers("Authorization", getUserInfo()?.token)
                        .execute()
                val body = response.body()?.string()
                val jsonObject = JSONObject(body)
                when (jsonObject.getInt("status")) {
                    200 -> return JSON.parseArray(jsonObject.getString("data")
                            , ChatMessage::class.java) as ArrayList<ChatMessage>
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * 获取系统通知详情
     */
    fun getSystemNoticeDetail(messageId: String, callback: BaseRequestCallback<ChatSystemDetailModel>) {
        // Takes the token straight from AppSharePre rather than from the stored user info. With no
        // token, the method returns at once and the callback is never called.
        val token = AppSharePre.getToken() ?: return
        OkGo.get<BaseNetworkRequest2<ChatSystemDetailModel>>("https://api.chat.example/single/service-number/" + messageId)
                .headers("Authorization", token)
                .execute(object : JsonCallback<BaseNetworkRequest2<ChatSystemDetailModel>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<ChatSystemDetailModel>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<ChatSystemDetailModel>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })
    }

    /**
     * 获取系统通知历史列表
     */
    fun getSystemNoticeHistoryList(pageNo: String, callback: BaseRequestCallback<BaseListResponse<SystemNoticeModel>>) {
        val token = AppSharePre.getToken() ?: return
        // pageNo is passed through as text and pageSize is fixed at 10, so paging in the caller
        // must step by pages of ten.
        OkGo.get<BaseNetworkRequest2<BaseListResponse<SystemNoticeModel>>>("https://api.chat.example/single/service-number")
                .headers("Authorization", token)
                .params("pageNo", pageNo)
                .params("pageSize", 10)
                .execute(object : JsonCallback<BaseNetworkRequest2<BaseListResponse<SystemNoticeModel>>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<BaseListResponse<SystemNoticeModel>>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<BaseListResponse<SystemNoticeModel>>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })
    }


    /**
     * 扫描二维码加入群聊
     */
    fun joinGroupQRCode(url: String, isJoin: Boolean, callback: BaseRequestCallback<GroupInfo>) {
        // url is the scanned link and is used exactly as given. The Authorization header is added
        // only when isApiUrl finds the same scheme, host and port as the API base, so the token is
        // not attached for any other host.
        val request = OkGo.get<BaseNetworkRequest2<GroupInfo>>(url)
        if (isApiUrl(url)) {
            request.headers("Authorization", getUserInfo()?.token)
        }
        // isJoin is sent as a query parameter on whichever URL was scanned.
        request.params("isJoin", isJoin)
                .execute(object : JsonCallback<BaseNetworkRequest2<GroupInfo>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<GroupInfo>>?) {
                        super.onError(response)
                        val data = response?.body()
                        // Reports 404 when no body was parsed, so onFailure always receives a
                        // non-null status on this path.
                        callback.onFailure(data?.status ?: 404, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<GroupInfo>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })

    }

    /**
     * 确认消息
     */
    fun msgAckV129(messageIds: List<String>, roomId: String?): ArrayList<ChatMessage>? {
        // An empty id list returns null without a request. Otherwise the ids, the Base64 public
        // identity key and roomId are posted in a MsgAckModel, and the reply's data is read as a
        // message list.
        if (messageIds.isEmpty()) return null
        val identityKeyPair = IdentityKeyUtil.getIdentityKeyPair(MyApplication.getInstants(), getUserInfo()?.id?.toLong()
                ?: 0)
        try {
            val response = OkGo.post<String>("https://api.chat.example/single_netty/msgAckV129")
                    .headers("Authorization", getUserInfo()?.token)
                    .upJson(GsonHelper.toJson(MsgAckModel(messageIds, Base64.encodeBytes(identityKeyPair.publicKey?.serialize()), roomId)))
                    .execute()
            // The inner try covers reading and parsing the body, and the outer one covers the
            // request itself. Both print the stack trace and fall through to null, as does any
            // non-200 status.
            try {
                val body = response.body()?.string()
                val jsonObject = JSONObject(body)
                when (jsonObject.getInt("status")) {
                    // This path parses the list with Gson and a TypeToken, while the offline
                    // fetches above use fastjson.
                    200 -> return Gson().fromJson<ArrayList<ChatMessage>>(jsonObject.getString("data"), object : TypeToken<List<ChatMessage>>() {}.type)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 通过好友验证
     */
    fun passFriendRequest(item: AddFriendBean, callback: BaseRequestCallback<AddFriendBean>) {
        // VerifyParams carries the own id from AppSharePre with the friend request's idFlag and
        // requestId. onError reports the HTTP code, not a body status.
        OkGo.post<BaseNetworkRequest2<AddFriendBean>>("https://api.chat.example/friend_netty/passFriend")
                .upJson(GsonHelper.toJson(VerifyParams(AppSharePre.getId(), item.idFlag, item.requestId)))
                .execute(object : JsonCallback<BaseNetworkRequest2<AddFriendBean>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<AddFriendBean>>?) {
                        super.onError(response)
                        callback.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<AddFriendBean>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })
    }

    /**
     * 推送群通知
     */
    fun pushMessage(json: String): okhttp3.Response {
        // Blocking. The JSON string is AES-encrypted by AESUtils and sent as the body. The raw
        // okhttp3 Response is returned unread, so the caller must consume or close it, and any
        // exception from execute reaches the caller because nothing is caught here.
        return OkGo.post<String>("https://api.chat.example/group_netty/encryptGroupPush")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(AESUtils.encrypt(json))
                .execute()
    }

    /**
     * 退出群
     */
    fun quitGroup(roomId: String?, callback: BaseRequestCallback<Any>) {
        // Looks up the user's own member row for the room locally, using an empty room id when
        // roomId is null. When no row is found, avatar, userId and name in MyMemberBean are all
        // null and the request is still sent.
        val myMember = GroupMemberDao.getGroupSelfMember(roomId
                ?: "", AppSharePre.getId())
        OkGo.put<BaseNetworkRequest2<Any>>("https://api.chat.example/group_netty/exitGroup")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(GsonHelper.toJson(QuitGroupModel(roomId, MyMemberBean().apply {
                    avatar = myMember?.avatar
                    userId = myMember?.userId
                    // The bean's name comes from the member's showName field, not from any other
                    // name field.
                    name = myMember?.showName
                })))
                .execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<Any>>?) {
                        super.onError(response)
                        callback.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(data: BaseNetworkRequest2<Any>) {
                        super.onSuccess(data)
                        if (data.isSuccess()) {
                            callback.onSuccess(data.data)
                        } else {
                            callback.onFailure(data.status, data.message)
                        }
                    }
                })
    }

    /**
     * 邀请群成员开关
     */
    fun setGroupInvite(roomId: String, callback: BaseRequestCallback<GroupInfo>) {
        // Only roomId is set in the RoomSettingModel, so the other fields keep their defaults. The
        // GroupInfo returned by the reply is forwarded.
        OkGo.put<BaseNetworkRequest2<GroupInfo>>("https://api.chat.example/group_netty/group/invite/switch")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(Gson().toJson(RoomSettingModel(
                        roomId = roomId
                ))).execute(object : JsonCallback<BaseNetworkRequest2<GroupInfo>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<GroupInfo>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<GroupInfo>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })

    }

    /**
     * 修改群昵称
     */
    fun setGroupNickName(roomId: String, nickName: String?, callback: BaseRequestCallback<String>) {
        // RoomSettingModel is built positionally: roomId first, null second, nickName third. The
        // reply's RoomSettingModel is discarded, and the callback gets an empty string on success.
        OkGo.put<BaseNetworkRequest2<RoomSettingModel>>("https://api.chat.example/group_netty/updateName")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(Gson().toJson(RoomSettingModel(
                        roomId,
                        null,
                        nickName))).execute(object : JsonCallback<BaseNetworkRequest2<RoomSettingModel>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<RoomSettingModel>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<RoomSettingModel>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess("")
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })

    }

    /**
     * 消息夹消息置顶或免打扰
     */
    fun setTopOrMute(roomId: String?, isTop: Boolean, callback: BaseRequestCallback<RoomSettingRecords>) {
        // isTop selects the setting kind: true sends top and false sends shield. Both toggles
        // share this one endpoint, and the returned RoomSettingRecords goes to the callback.
        OkGo.put<BaseNetworkRequest2<RoomSettingRecords>>("https://api.chat.example/friend_netty/room/setting")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(GsonHelper.toJson(TopOrMuteModel(roomId, if (isTop) "top" else "shield")))
                .execute(object : JsonCallback<BaseNetworkRequest2<RoomSettingRecords>>() {
                    override fun onError(response: Response<BaseNetworkRequest2<RoomSettingRecords>>?) {
                        super.onError(response)
                        callback.onFailure(response?.code(), response?.message())
                    }

                    override fun onSuccess(data: BaseNetworkRequest2<RoomSettingRecords>) {
                        super.onSuccess(data)
                        if (data.isSuccess()) {
                            callback.onSuccess(data.data)
                        } else {
                            callback.onFailure(data.status, data.message)
                        }
                    }
                })
    }

    /**
     * 更改群拥有者
     */
    fun transferGroup(roomId: String, ownerId: String, callback: BaseRequestCallback<GroupInfo>) {
        // ownerId fills the fourth position of RoomSettingModel, after roomId and two nulls. The
        // GroupInfo from the reply is forwarded on success.
        OkGo.put<BaseNetworkRequest2<GroupInfo>>("https://api.chat.example/group_netty/transferGroup")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(Gson().toJson(RoomSettingModel(
                        roomId,
                        null,
                        null,
                        ownerId))).execute(object : JsonCallback<BaseNetworkRequest2<GroupInfo>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<GroupInfo>>?) {
                        super.onError(response)
                        val data = response?.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<GroupInfo>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess(response.data)
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })

    }

    /**
     * 修改群头像
     */
    fun updateGroupAvatar(url: String, roomId: String, callback: BaseRequestCallback<String>) {
        // Sends url as avatar together with roomId. On success the callback receives an empty
        // string rather than any reply data.
        OkGo.put<BaseNetworkRequest2<Any>>("https://api.chat.example/group_netty/updateGroupAvatar")
                .headers("Authorization", getUserInfo()?.token)
                .upJson(Gson().toJson(GroupAvatarModel(
                        avatar = url,
                        roomId = roomId))).execute(object : JsonCallback<BaseNetworkRequest2<Any>>() {

                    override fun onError(response: Response<BaseNetworkRequest2<Any>>) {
                        super.onError(response)
                        val data = response.body()
                        callback.onFailure(data?.status, data?.message)
                    }

                    override fun onSuccess(response: BaseNetworkRequest2<Any>?) {
                        super.onSuccess(response)
                        if (response?.isSuccess() == true) {
                            callback.onSuccess("")
                        } else {
                            callback.onFailure(response?.status, response?.message)
                        }
                    }
                })

    }


    /**
     * 加密消息内容并写入json（加密内容包括 文本和位置信息）
     */
    @Throws(IllegalArgumentException::class)
    fun encrypt(json: JSONObject, message: ChatMessage) {
        // Uses the same branching as encrypt(message), but writes the ciphertext into json and
        // leaves the message's own fields in plaintext. For types other than CARD, TEXT and
        // LOCATION, or when the field is empty, json is left unchanged.
        val sessionCipher = message.sessionCipher
        when (message.type) {
            MessageType.CARD.type, MessageType.TEXT.type -> {
                if (!message.content.isNullOrEmpty()) {
                    val ciphertextMessage = SignalWrapper.encrypt(sessionCipher, message.content)
                    jsonPut(json, "content", Base64.encodeBytes(ciphertextMessage.serialize()))
                    // cryptoType is written as the ciphertext's Int type, next to the Base64
                    // content under the content key.
                    jsonPut(json, "cryptoType", ciphertextMessage.type)
                }
            }
            MessageType.LOCATION.type -> {
                if (!message.locationInfo.isNullOrEmpty()) {
                    val ciphertext = SignalWrapper.encrypt(sessionCipher, message.locationInfo)
                    jsonPut(json, "locationInfo", Base64.encodeBytes(ciphertext.serialize()))
                    jsonPut(json, "cryptoType", ciphertext.type)
                }
            }
        }
    }


    /**
     * Null values are skipped, so no key is written for them. A JSONException from put is rethrown
     * wrapped in RuntimeException.
     */
    private fun jsonPut(json: JSONObject, key: String, value: Any?) {
        if (value == null) return
        try {
            json.put(key, value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }

    }

    /**
     * Rereads the personal info from AppSharePre on every call, so a changed login is picked up by
     * the next request. Token headers and id lookups throughout this object go through here.
     */
    private fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    /**
     * Compares the URL's scheme, host and port with the API base. HttpUrl.port() fills in the
     * scheme's default, so an https link with no port matches the base on 443. An http link to the
     * same host has scheme http and port 80, so it fails. An unparsable url returns false.
     */
    private fun isApiUrl(url: String): Boolean {
        val target = okhttp3.HttpUrl.parse(url) ?: return false
        val api = okhttp3.HttpUrl.parse("https://api.chat.example/") ?: return false
        return target.scheme() == api.scheme() && target.host() == api.host() && target.port() == api.port()
    }
}
