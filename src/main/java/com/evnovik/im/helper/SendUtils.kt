/*
 * Builds, stores and dispatches outgoing chat messages for one conversation, either a friend room
 * or a group room, depending on which constructor is used. New messages are created by
 * createFileMessage, createImageFileSendMessage or createFileSendMessage and reach
 * sendMessageThree, usually through sendMessageDistribute. sendMessageThree sets encryption and
 * disappearing fields, shows the message, and routes it by type either to sendMessageLast or to an
 * upload method that hands off to a listener object. sendMessageLast builds the JSON payload on a
 * worker thread and encrypts it with a Signal session when it is an encrypted one-to-one message.
 * It then stores the payload as a waiting message and writes it to the socket. The roomId,
 * friendId, partner and identityRecords set at construction are shared by every later send, and
 * failed sends are saved with sendState 2 through saveChatMessage.
 */
package com.evnovik.im.helper

import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.lzy.okgo.model.Progress
import com.alibaba.fastjson.JSON
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.matisse.Item
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.signal.crypto.IdentityHelper
import com.evnovik.im.common.signal.crypto.SignalWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.common.utils.Debouncer
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.GenerateRecordUtils
import com.evnovik.im.common.utils.GlideApp
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.IdentityRecords
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.database.dao.RequestHelper
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.database.dao.WaitingMessageDao
import com.evnovik.im.core.model.ChatPartner
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.core.model.Common
import com.evnovik.im.core.model.CommonRequestParam
import com.evnovik.im.core.model.FileRecentInfo
import com.evnovik.im.core.model.InputEnum
import com.evnovik.im.core.model.InputModel
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.SingleMessageParam
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.core.response.FriendCryptoResponse
import com.evnovik.im.kxt.toHashMap
import com.evnovik.im.utils.FileCopyOverListener
import java.io.File
import java.io.IOException
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress

class SendUtils {

    /**
     * Set only by the friend constructor and null for group instances, so every
     * friendInfo?.isEncrypted check there evaluates false.
     */
    var friendInfo: FriendInfo? = null
        private set
    /**
     * Set only by the group constructor; sendMessageThree and the create methods read its
     * isEncryptGroup flag to choose the encrypted group path.
     */
    var groupInfo: GroupInfo? = null
        private set
    /**
     * Left null by both constructors and assigned from outside; upload and sendGroupResendMessage
     * pass whatever it holds to SendRunnable.
     */
    var groupMembers: List<GroupMember>? = null
    /**
     * Peer key bundle built from the friend's published keys, or rebuilt by initSession after a
     * key refresh; when set, createCryptoMessage prefers its identityKey over identityRecords.
     */
    private var partner: ChatPartner? = null
    /**
     * For an encrypted friend this is cryptoRoomId, otherwise the plain roomId; every message and
     * read receipt created here uses it as its room.
     */
    private var roomId: String? = null
    private var friendId: String? = null
    /**
     * Overwritten by each getSessionCipher call and by setSessionCipher; encryption reads the
     * value returned by getSessionCipher, not this field.
     */
    private var sessionCipher: SessionCipher? = null
    /**
     * Stored identity for the friend, loaded when no one-time key is available or when session
     * setup throws; it supplies remoteIdentityKey when partner is null.
     */
    private var identityRecords: IdentityRecords? = null
    /**
     * Built with 5000 as its argument and fed only by postDeBouncer after each socket write.
     */
    private val mDebouncer: Debouncer<Runnable> = Debouncer(5000)


    /**
     * Chooses the room id and prepares the Signal session for an encrypted friend. Example:
     * isEncrypted true with publicKeyJson holding a one-time public key builds partner and
     * initializes a session for address (friend_id, 1). An empty publicKeyJson or a missing
     * one-time key builds no session here and loads identityRecords instead. An unencrypted friend
     * gets only roomId and friendId.
     */
    constructor(friendInfo: FriendInfo?) {
        this.friendInfo = friendInfo
        roomId = if (friendInfo?.isEncrypted == true) friendInfo.cryptoRoomId else friendInfo?.roomId
        friendId = friendInfo?.friend_id
        if (friendInfo?.isEncrypted == true) {
            if (!friendInfo.publicKeyJson.isNullOrEmpty()) {
                val friendCryptoResponse =
                    Gson().fromJson(friendInfo.publicKeyJson, FriendCryptoResponse::class.java)
                // Without a one-time public key no new session is started here; the stored
                // identity record becomes the source of remoteIdentityKey.
                if (friendCryptoResponse.oneTimeKey?.publicKey.isNullOrEmpty()) {
                    identityRecords = IdentityHelper.getRecord(friendInfo.friend_id)
                } else {
                    try {
                        partner = ChatPartner(
                            friendCryptoResponse.identityKey,
                            ChatPartner.OneTimeKey(
                                friendCryptoResponse.oneTimeKey?.keyId,
                                friendCryptoResponse.oneTimeKey?.publicKey
                            ),
                            friendCryptoResponse.signedKey,
                            friendCryptoResponse.signedKeyId,
                            friendCryptoResponse.signedKeySign,
                            1
                        )

                        // Registers the session in the application's store under device id 1, the
                        // same device id that getSessionCipher and the three-argument encrypt use
                        // to look it up.
                        SignalWrapper.initSession(
                            MyApplication.getInstants().myStore,
                            partner,
                            SignalProtocolAddress(friendInfo.friend_id, 1)
                        )
                    } catch (e: Exception) {
                        // Any failure while building the bundle or the session falls back to the
                        // stored record; partner may already be set here if only initSession
                        // threw.
                        e.printStackTrace()
                        identityRecords = IdentityHelper.getRecord(friendInfo.friend_id)
                    }
                }
            } else {
                identityRecords = IdentityHelper.getRecord(friendInfo.friend_id)
            }
        }
    }

    /**
     * Group instances have no friendId, partner or identity record, so messages created here get a
     * null friendId and createCryptoMessage leaves them unencrypted.
     */
    constructor(groupInfo: GroupInfo?) {
        this.groupInfo = groupInfo
        this.roomId = groupInfo?.roomId

    }

    /**
     * Starts a new thread running a SuccessCallbackRunnable with the given listener, so every
     * upload path continues off the calling thread.
     */
    private fun checkFileCopyOver(
        message: ChatMessage,
        source: File,
        callback: FileCopyOverListener
    ) {
        Thread(SuccessCallbackRunnable(callback)).start()
    }

    /**
     * Skips null values, so absent fields are left out of the payload instead of being written as
     * JSON null. A JSONException, such as one from a NaN or infinite number, is rethrown
     * unchecked.
     */
    fun jsonPut(jsonObject: JSONObject, name: String, value: Any?) {
        if (value != null) {
            try {
                jsonObject.put(name, value)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            }
        }
    }


    /**
     * Converts the OkGo fraction to a whole percent and posts a download_progress event to the
     * group or single chat screen, chosen by isGroupChat. Example: fraction 0.437 gives 43, and a
     * null progress is posted as 0.
     */
    fun onProgress(progress: Progress?, message: ChatMessage) {
        val percent = if (progress != null) (progress.fraction * 100).toInt() else null
        val msg: MessageEvent?
        if (message.isGroupChat) {
            msg = MessageEvent("GroupChatActivity", "download_progress", message)
        } else {
            msg = MessageEvent("chatActivity", "download_progress", message)
        }
        Log.d("SendUtil", percent.toString())
        msg.setProgress(percent ?: 0)
        EventBus.getDefault().post(msg)
    }

    /**
     * Queues a ReconnectIfWaitingRunnable for this backId through the shared debouncer;
     * sendMessageLast calls this right after each successful socket write.
     */
    private fun postDeBouncer(backId: String) {
        mDebouncer.publish(ReconnectIfWaitingRunnable(backId))
    }


    /**
     * Clears isNoSend and persists the final state before notifying. A sendState of 2 is what
     * notifyChatMessage turns into the conversation's error flag.
     */
    fun saveChatMessage(
        message: ChatMessage?, sendState: Int, isReSend: Boolean = false
    ) {//更新聊天记录
        if (null != message) {
            message.isNoSend = false
            message.sendState = sendState
            message.save()

            notifyChatMessage(message, isReSend)
        }
    }

    /**
     * Marks the message as encrypted only for an encrypted friend, so group instances always get 0
     * here. It then attaches the peer identity key: partner's key after a bundle was loaded,
     * otherwise identityRecords, which may be null. With isUpdate false nothing is saved; the
     * read-receipt paths pass false and hand the receipt straight to sendMessageLast.
     */
    fun createCryptoMessage(message: ChatMessage, isUpdate: Boolean = true) {
        message.isCryptoMessage = if (friendInfo?.isEncrypted == true) 1 else 0
        if (friendInfo?.isEncrypted == true) {
            if (partner != null) {
                message.remoteIdentityKey = partner?.identityKey
            } else {
                message.remoteIdentityKey = identityRecords?.key
            }

        }

        if (isUpdate) {
            message.replaceSave()
        }
    }

    /**
     * Handles each picked item on its own and saves each message before dispatch, so later state
     * changes update a stored row. Images become one-file messages. Videos need a non-empty
     * framePath and carry the video and frame files, the duration divided by 1000 and the size.
     * Any other item is skipped.
     */
    fun createFileMessage(items: List<Item>) {
        for (item in items) {
            if (item.isImage) {
                val file = File(item.msgPath)
                val message = ChatHelper.createFileMessage(
                    file, roomId ?: "", friendId
                )
                val measureModel = MeasureModel()
                measureModel.height = item.height
                measureModel.width = item.width
                message.measureInfo = JSON.toJSONString(measureModel)
                // Set for an encrypted friend or a group with isEncryptGroup 1, before initMessage
                // reads the message's isCrypto.
                message.isCryptoMessage = if (friendInfo?.isEncrypted == true || groupInfo?.isEncryptGroup==1)  1 else 0
                initMessage(message)
                message.replaceSave()
                sendMessageDistribute(message)
            } else if (item.isVideo && !item.framePath.isNullOrEmpty()) {
                val files = arrayListOf(
                    File(item.msgPath),
                    File(item.framePath)
                )
                val message = ChatHelper.createFileMessage(
                    files, roomId ?: "", friendId, item.duration / 1000,
                    null, item.size.toString()
                )
                val measureModel = MeasureModel()
                measureModel.height = item.height
                measureModel.width = item.width
                message.measureInfo = Gson().toJson(measureModel)
                message.isCryptoMessage = if (friendInfo?.isEncrypted == true || groupInfo?.isEncryptGroup==1) 1 else 0
                initMessage(message)
                message.replaceSave()
                sendMessageDistribute(message)
            }
        }
    }

    /**
     * Creates a document message with a fresh UUID as its id and sends it as FILE through
     * sendMessageThree, which runs the encryption and disappearing setup itself. A null realPath
     * becomes an empty path here.
     */
    fun createFileSendMessage(fileRecentInfo: FileRecentInfo) {
        val id = UUID.randomUUID().toString()
        val file = File(fileRecentInfo.realPath ?: "")
        val message = ChatHelper.createFileMessage(
            file, roomId ?: "", friendId, id,
            fileRecentInfo.fileName ?: "", fileRecentInfo.fileSize
        )
        message.type = MessageType.FILE.type
        sendMessageThree(MessageType.FILE, message)
    }

    /**
     * Sends one image from a path with a fixed 120 by 120 measure instead of reading the image's
     * real size.
     */
    fun createImageFileSendMessage(usePath: String) {
        val file = File(usePath)
        val message = ChatHelper.createFileMessage(file, roomId ?: "", friendId)
        val measureModel = MeasureModel()
        measureModel.height = 120
        measureModel.width = 120
        message.measureInfo = JSON.toJSONString(measureModel)
        message.isCryptoMessage = if (friendInfo?.isEncrypted == true || groupInfo?.isEncryptGroup == 1) 1 else 0
        initMessage(message)
        message.replaceSave()

        // Shows the message in the chat list here unless the group has isEncrypt set to 1.
        if (groupInfo == null || groupInfo?.isEncrypt != 1) {
            notifyConversations(arrayListOf<ChatMessage>(message))
        }
        sendMessageDistribute(message)
    }

    /**
     * Writes Signal-encrypted fields into the payload of a one-to-one encrypted message, asking
     * getSessionCipher for a new cipher at each step. Text and card content are encrypted, as is
     * the fileKey of media; for locations both the fileKey and the place JSON are encrypted. Each
     * result is serialized and Base64-encoded, and cryptoType records the ciphertext type. When
     * the cipher is null or the source field is empty it returns early, and that field is left out
     * of the payload. sendMessageLast catches IllegalArgumentException from here to refetch keys
     * and retry.
     */
    @Throws(IllegalArgumentException::class)
    fun encrypt(json: JSONObject, message: ChatMessage) {
        val type = message.type
        when {
            type == MessageType.CARD.type || type == MessageType.TEXT.type -> {
                if (!message.content.isNullOrEmpty()) {
                    val encrypt = SignalWrapper.encrypt(getSessionCipher() ?: return, message.content)
                    jsonPut(json, "content", Base64.encodeBytes(encrypt.serialize()))
                    jsonPut(json, "cryptoType", encrypt.type)
                }
            }
            type == MessageType.LOCATION.type -> {
                if (message.locationInfo.isNullOrEmpty()) {
                    return
                }
                val chatPlace = JSON.parseObject(message.locationInfo, ChatPlace::class.java)
                // The fileKey is encrypted first and its type is stored in the place before the
                // place itself is serialized and encrypted. The inner cryptoType therefore
                // describes the fileKey ciphertext and the outer one describes locationInfo.
                val encrypt =
                    SignalWrapper.encrypt(getSessionCipher() ?: return, message.fileKey)
                jsonPut(json, "fileKey", Base64.encodeBytes(encrypt.serialize()))
                chatPlace.cryptoType = encrypt.type
                val encrypt1 =
                    SignalWrapper.encrypt(getSessionCipher() ?: return, JSON.toJSONString(chatPlace))
                jsonPut(json, "locationInfo", Base64.encodeBytes(encrypt1.serialize()))
                jsonPut(json, "cryptoType", encrypt1.type)
            }
            // System messages are not encrypted. The resend branch runs only when content is
            // empty, and it adds cryptoType 2 and operType.
            type == MessageType.SYSTEM.type -> {
                if (!message.content.isNullOrEmpty()) {
                    jsonPut(json, "content", message.content)
                } else if (!message.operType.isNullOrEmpty() && message.isReSend) {
                    jsonPut(json, "content", message.content)
                    jsonPut(json, "cryptoType", 2)
                    jsonPut(json, "operType", message.operType)
                }


            }
            // Only the fileKey string is encrypted here; with an empty fileKey nothing is added.
            type == MessageType.VIDEO.type || type == MessageType.IMAGE.type || type == MessageType.FILE.type || type == MessageType.AUDIO.type -> {
                if (message.fileKey.isNullOrEmpty()) {
                    return
                }
                val encryptFile =
                    SignalWrapper.encrypt(getSessionCipher() ?: return, message.fileKey)
                jsonPut(json, "fileKey", Base64.encodeBytes(encryptFile.serialize()))
                jsonPut(json, "cryptoType", encryptFile.type)
            }
            // Collections go out in plaintext, with content and measureInfo copied as stored.
            type == MessageType.COLLECTION.type -> {
                if (!message.content.isNullOrEmpty()) {
                    jsonPut(json, "content", message.content)
                }
                jsonPut(json, "measureInfo", message.measureInfo)
            }
        }
    }

    /**
     * Builds a new cipher for (friendId, device 1) from the application store on each call and
     * also stores it in the sessionCipher field. Group instances pass a null friendId.
     */
    fun getSessionCipher(): SessionCipher? {
        sessionCipher = SignalWrapper.createSessionCipher(
            MyApplication.getInstants().myStore,
            SignalProtocolAddress(friendId, 1)
        )

        return sessionCipher
    }


    fun setSessionCipher(sessionCipher: SessionCipher?) {
        this.sessionCipher = sessionCipher
    }


    /**
     * Applies the room's disappearing-message setting to an encrypted one-to-one message; group
     * messages (null receiver) and non-crypto messages are left unchanged. Example:
     * disappearingMessage 30 gives fd 30000, ft 1 and fr false. A setting of 0 still writes fd 0
     * and saves. A room with no setting is left untouched.
     */
    fun initMessage(chatMessage: ChatMessage) {
        if (!chatMessage.isCrypto) {
            return
        }
        if (chatMessage.receiver == null) {
            return
        }
        RoomSettingHelper.getRoomSetting(chatMessage.roomid)?.apply {
            chatMessage.fd = this.disappearingMessage * 1000

            if (this.disappearingMessage > 0) {
                chatMessage.ft = 1
                chatMessage.fr = false
            }
            chatMessage.replaceSave()
        }
    }

    /**
     * Rebuilds partner from a freshly fetched key bundle and starts a session for the message
     * receiver on device 1. Any exception is discarded, and the caller in sendMessageLast goes on
     * to resend either way.
     */
    fun initSession(chatMessage: ChatMessage, response: FriendCryptoResponse) {
        try {
            val oneTimeKey = response.oneTimeKey
            partner = ChatPartner(
                response.identityKey,
                ChatPartner.OneTimeKey(
                    oneTimeKey?.keyId, oneTimeKey?.publicKey
                ),
                response.signedKey,
                response.signedKeyId,
                response.signedKeySign,
                1
            )
            SignalWrapper.initSession(
                MyApplication.getInstants().myStore,
                partner,
                SignalProtocolAddress(chatMessage.receiver, 1)
            )
        } catch (e: Exception) {
        }
    }

    // Reads the encryption flags but always reports a non-encrypted room
    fun isCryptoRoom(): Boolean {
        if (friendInfo == null || !friendInfo!!.isEncrypted) {
            groupInfo?.isEncryptGroup
        }
        return false
    }


    /**
     * Posts the update to the group screen when receiver is empty, otherwise to the single chat
     * screen. For a resend the message goes to receiveNewsMessage. Otherwise the room's
     * conversation is updated only if this message is at least as new as it, with error set from
     * sendState 2, so an older failed message does not mark a newer conversation as failed. A null
     * message or room id stops before the conversation step.
     */
    fun notifyChatMessage(message: ChatMessage?, isReSend: Boolean = false) {//更新聊天界面并发送通知
        Log.d("Chat_TAG", "isReSend:" + isReSend)
        if (TextUtils.isEmpty(message?.receiver)) {
            EventBus.getDefault()
                .post(MessageEvent("GroupChatActivity", "updateChatMessage", message).also {
                    it.isReSend = isReSend
                })
        } else {
            EventBus.getDefault()
                .post(MessageEvent("chatActivity", "updateChatMessage", message).also {
                    it.isReSend = isReSend
                })
        }

        if (isReSend){
            MessageHelper.receiveNewsMessage(message ?:return,true)
        }else{
            val conversation  = ConversationDao.getConversation(message?.roomid ?:return)
            if (conversation != null && message.timestamp >= conversation.timestamp) {
                conversation.error = message.sendState == 2
                conversation.replaceSave()
                EventBusUtils.updateConversationAndCount(conversation)
            }
        }

    }

    /**
     * Adds one new message to the open chat screen, chosen as group when receiver is empty, and
     * passes it to receiveNewsMessage unless isNotify is false.
     */
    fun notifyConversation(
        chatMessage: ChatMessage,
        isNotify: Boolean = true
    ) {
        if (TextUtils.isEmpty(chatMessage.receiver)) {
            EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateMessage", chatMessage))
        } else {
            EventBus.getDefault().post(MessageEvent("chatActivity", "updateMessage", chatMessage))
        }
        if (isNotify) {
            MessageHelper.receiveNewsMessage(chatMessage, true)
        }
    }

    /**
     * Batch form of notifyConversation. The first message decides between group and single screen,
     * so the list is expected to hold one kind of message, and only the last message is passed to
     * receiveNewsMessage. An empty list does nothing.
     */
    fun notifyConversations(
        messageList: List<ChatMessage>, isNotify: Boolean = true
    ) {
        val size = messageList.size
        if (size > 0) {
            if (messageList[0].receiver.isNullOrEmpty()) {//如果是群聊
                EventBus.getDefault()
                    .post(MessageEvent("GroupChatActivity", "updateMessageList").also {
                        it.messages = messageList
                    })
            } else {
                EventBus.getDefault()
                    .post(MessageEvent("chatActivity", "updateMessageList").also {
                        it.messages = messageList
                    })
            }
            if (isNotify) {
                MessageHelper.receiveNewsMessage(messageList[size - 1], true)
            }
        }

    }

    /**
     * For images, a sourceId whose toHashMap result is null or empty is cleared, so the upload
     * step sees no sourceId and uploads again rather than sending directly. The stored type code
     * is then mapped back to a MessageType and sent as a resend.
     */
    fun reSendMessage(chatMessage: ChatMessage) {
        if (chatMessage.type == MessageType.IMAGE.type) {
            if (chatMessage.sourceId?.toHashMap().isNullOrEmpty()) {
                chatMessage.sourceId = null
            }
        }
        sendMessageThree(
            AttachmentManager.getMessageType(chatMessage.type), chatMessage, true
        )
    }

    /**
     * direct send message to user
     */
    fun send(
        messageType: MessageType, chatMessage: ChatMessage, isReSend: Boolean
    ) {

        // Text and unlisted types go straight to sendMessageLast. Media types go to an upload
        // method first, which sends directly once a sourceId exists and otherwise hands off to an
        // upload listener.
        when (messageType) {
            MessageType.TEXT -> {
                sendMessageLast(chatMessage, isReSend)
            }
            MessageType.IMAGE, MessageType.VIDEO -> {
                uploadVideoFile(chatMessage, isReSend)
            }
            MessageType.AUDIO, MessageType.FILE -> {
                uploadFile(chatMessage, isReSend)
            }
            MessageType.COLLECTION -> {
                uploadFile(chatMessage, isReSend)
            }
            MessageType.LOCATION -> {
                uploadLocation(chatMessage, isReSend)
            }
            else -> {
                sendMessageLast(chatMessage, isReSend)
            }

        }
    }

    /**
     * Sends a typing-status packet for friend chats only, using the plain roomId rather than
     * cryptoRoomId. It is never queued: when the socket is down only a reconnect is requested and
     * this status is dropped.
     */
    fun sendEnteringMessage(enum: InputEnum) {
        val friendInfo = friendInfo ?: return
        val inputModel = InputModel(
            friendInfo.roomId, friendInfo.friend_id,
            enum.value
        )
        val param =
            CommonRequestParam(Common.INPUT_SENDING.value, UUID.randomUUID().toString(), inputModel)
        val message = Gson().toJson(param)

        if (SocketHelper.isConnect() == true) {
            SocketHelper.send(message)
        } else {
            SocketHelper.reconnect()
        }
    }

    /**
     * Send path taken by sendMessageThree for groups with isEncryptGroup 1. Media types go through
     * upload, and everything else goes to SendRunnable with the current groupMembers. An exception
     * thrown while starting that send marks the message failed.
     */
    fun sendGroupResendMessage(
        messageType: MessageType, chatMessage: ChatMessage, isReSend: Boolean = false
    ) {
        val groupMembers = groupMembers


        // Runs before the isNoSend check, so a blocked message still appears in the chat before it
        // is marked failed.
        if (!isReSend) {
            notifyConversation(chatMessage)
        }
        if (chatMessage.isNoSend) {
            saveChatMessage(chatMessage, 2)
            return
        }
        when (messageType) {
            MessageType.TEXT -> {
                try {
                    send(chatMessage, groupMembers, isReSend)
                } catch (e: Exception) {
                    e.printStackTrace()
                    saveChatMessage(chatMessage, 2, isReSend)
                }
            }
            MessageType.IMAGE, MessageType.VIDEO, MessageType.AUDIO, MessageType.FILE, MessageType.COLLECTION, MessageType.LOCATION -> {
                upload(
                    chatMessage, isReSend
                )
            }
            else -> {
                try {
                    send(chatMessage, groupMembers, isReSend)
                } catch (e: Exception) {
                    e.printStackTrace()
                    saveChatMessage(chatMessage, 2, isReSend)
                }
            }
        }
    }

    /**
     * Maps the stored type code back to its MessageType for sendMessageThree. A code matching none
     * of the listed types, DELETE for example, is not sent.
     */
    fun sendMessageDistribute(message: ChatMessage) {
        val type = message.type
        if (type == MessageType.IMAGE.type) {
            sendMessageThree(MessageType.IMAGE, message);
        } else if (type == MessageType.VIDEO.type) {
            sendMessageThree(MessageType.VIDEO, message);
        } else if (type == MessageType.LOCATION.type) {
            sendMessageThree(MessageType.LOCATION, message);
        } else if (type == MessageType.FILE.type) {
            sendMessageThree(MessageType.FILE, message);
        } else if (type == MessageType.AUDIO.type) {
            sendMessageThree(MessageType.AUDIO, message);
        } else if (type == MessageType.WITHDRAW.type) {
            sendMessageThree(MessageType.WITHDRAW, message);
        } else if (type == MessageType.CARD.type) {
            sendMessageThree(MessageType.CARD, message);
        } else if (type == MessageType.SYSTEM.type) {
            sendMessageThree(MessageType.SYSTEM, message);
        } else if (type == MessageType.RTC_VIDEO.type) {
            sendMessageThree(MessageType.RTC_VIDEO, message);
        } else if (type == MessageType.RTC_AUDIO.type) {
            sendMessageThree(MessageType.RTC_AUDIO, message);
        } else if (type == MessageType.ALL.type) {
            sendMessageThree(MessageType.ALL, message);
        } else if (type == MessageType.TEXT.type) {
            sendMessageThree(MessageType.TEXT, message);
        } else if (type == MessageType.ARTICLE.type) {
            sendMessageThree(MessageType.ARTICLE, message);
        } else if (type == MessageType.COLLECTION.type) {
            sendMessageThree(MessageType.COLLECTION, message);
        }
    }

    /**
     * Final step of the friend path and the plain group path. It checks the network and the retry
     * count on the calling thread, then builds and writes the payload on a new thread.
     */
    fun sendMessageLast(chatMessage: ChatMessage, isReSend: Boolean = false) {

        // A resend is stamped with the current time before any check, so even one that fails at
        // once carries the new time.
        if (isReSend) {
            chatMessage.timestamp = System.currentTimeMillis()
        }
        if (!NetworkUtil.checkNet(MyApplication.getContext())) {//如果没网就直接把状态变为发送失败
            saveChatMessage(chatMessage, 2)
            return
        }
        // resendCount is raised only by the key-refresh retry in the crypto catch below. Example:
        // starting at 0, the first encryption failure sets it to 1 and the resend proceeds. A
        // second failure sets it to 2, and that resend stops here as failed.
        if (chatMessage.resendCount > 1) {  //如果重试时间大于一次就不在进行重试
            saveChatMessage(chatMessage, 2)
            return
        }
        Thread(Runnable {
            val jsonObject = JSONObject()
            jsonPut(jsonObject, "sender", chatMessage.sender)
            jsonPut(jsonObject, "senderName", AppSharePre.getPersonalInfo().name)
            jsonPut(jsonObject, "senderAvatar", AppSharePre.getPersonalInfo().avatar)
            jsonPut(jsonObject, "duration", chatMessage.duration)
            jsonPut(jsonObject, "receiver", chatMessage.receiver)
            jsonPut(jsonObject, "type", chatMessage.type)
            jsonPut(jsonObject, "roomId", chatMessage.roomid)
            // Room "100008" carries the local timestamp in the payload; other rooms send a
            // timestamp only for DELETE.
            if ("100008" == chatMessage.roomid) {
                jsonPut(jsonObject, "timestamp", chatMessage.timestamp)
            }
            if (!TextUtils.isEmpty(chatMessage.operType)) {
                jsonPut(jsonObject, "operType", chatMessage.operType)
            }
            jsonPut(jsonObject, "backId", chatMessage.backId)
            jsonPut(jsonObject, "fileName", chatMessage.fileName)
            chatMessage.fileSize?.let { jsonPut(jsonObject, "fileSize", it) }
            jsonPut(jsonObject, "sourceId", chatMessage.sourceId)
            jsonPut(jsonObject, "fileKey", chatMessage.fileKey)
            jsonPut(jsonObject, "userName", chatMessage.userName)
            jsonPut(jsonObject, "avatar", chatMessage.avatar)
            // fd is the disappearing time set by initMessage and is only sent for crypto messages.
            if (chatMessage.isCrypto) {
                jsonPut(jsonObject, "fd", chatMessage.fd)
            }
            jsonPut(jsonObject, "route", chatMessage.route)
            // WITHDRAW and DELETE name their target message by messageId.
            if (chatMessage.type == MessageType.WITHDRAW.type || chatMessage.type == MessageType.DELETE.type) {
                jsonPut(jsonObject, "messageId", chatMessage.messageId)
            }
            if (chatMessage.type == MessageType.DELETE.type) {
                jsonPut(jsonObject, "timestamp", chatMessage.timestamp)
            }
            // Mentions are sent as an array of userId and userName objects; inside the loop the
            // local jsonObject shadows the payload.
            val atModelList = chatMessage.atModelList
            if (!atModelList.isNullOrEmpty()) {
                val jsonArray = JSONArray()
                for (model in atModelList) {
                    val jsonObject = JSONObject()
                    jsonObject.put("userId", model.userId)
                    jsonObject.put("userName", model.userName)
                    jsonArray.put(jsonObject)
                }
                jsonPut(jsonObject, "atModelList", jsonArray)
            }

            // Group messages on this path are marked unencrypted, and the branch below also
            // excludes them through isGroupChat.
            if (chatMessage.isGroupChat) {
                chatMessage.isCryptoMessage = 0
            }

            if (!chatMessage.isGroupChat && chatMessage.isCrypto) {//群聊不支持安全消息

                // Reached only for a non-group crypto message with an empty receiver;
                // groupCryptoReceiver then supplies the target.
                if (chatMessage.receiver.isNullOrEmpty()) {
                    jsonPut(jsonObject, "receiver", chatMessage.groupCryptoReceiver)
                }

                jsonPut(jsonObject, "cryptoType", chatMessage.cryptoType)
                jsonPut(jsonObject, "isCryptoMessage", chatMessage.isCryptoMessage)
                jsonPut(jsonObject, "remoteIdentityKey", chatMessage.remoteIdentityKey)
                jsonPut(jsonObject, "measureInfo", chatMessage.measureInfo)
                // If encryption throws IllegalArgumentException, the peer's keys are fetched again
                // on this worker thread. A missing response, identity key, signed key or one-time
                // key marks the message failed. Otherwise a new session is built and the whole
                // message is resent through reSendMessage with resendCount raised by one.
                try {
                    encrypt(jsonObject, chatMessage)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    val response = CryptoInterface.beforeEndToEndChat(chatMessage.receiver)
                    Log.e("SendUtils", JSON.toJSONString(response))
                    if (response == null || response.identityKey.isNullOrEmpty() || response.signedKey.isNullOrEmpty() || response.oneTimeKey?.publicKey.isNullOrEmpty()) {  //加密失败且取不到对方密钥时判为发送失败
                        saveChatMessage(
                            chatMessage, 2
                        )
                        return@Runnable
                    }
                    initSession(chatMessage, response)
                    chatMessage.resendCount += 1
                    reSendMessage(chatMessage)
                    return@Runnable
                }
            } else {
                // WITHDRAW never carries content; other plaintext messages send content,
                // measureInfo and locationInfo as stored.
                if (chatMessage.type != MessageType.WITHDRAW.type) {
                    if (!chatMessage.content.isNullOrEmpty()) {
                        jsonPut(
                            jsonObject, "content", chatMessage.content
                        )
                    }
                }

                jsonPut(jsonObject, "measureInfo", chatMessage.measureInfo)
                jsonPut(jsonObject, "locationInfo", chatMessage.locationInfo)
            }
            //判断发群聊还是单聊
            val record = RequestHelper.generateRequest(chatMessage.backId, isReSend)
            // The payload is read back through Gson into SingleMessageParam, so only fields that
            // class declares reach the wire. The command is PUSH_GROUP for an empty receiver,
            // PUSH_FILE_ASSISTANT for the file-assistant room, and PUSH_SINGLE otherwise.
            try {
                val realObject = Gson().fromJson(jsonObject.toString(), SingleMessageParam::class.java)
                val param = if (chatMessage.receiver.isNullOrEmpty()) {//发群
                    CommonRequestParam(Common.PUSH_GROUP.value, record.requestId, realObject)
                } else {
                    if (GenerateRecordUtils.isFileAssistant(chatMessage.roomid)) {  //如果是文件传输助手
                        CommonRequestParam(
                            Common.PUSH_FILE_ASSISTANT.value, record.requestId, realObject
                        )

                    } else {
                        CommonRequestParam(Common.PUSH_SINGLE.value, record.requestId, realObject)
                    }

                }
                val json = GsonHelper.toJson(param)
                // Stored as a waiting message under backId before any socket write, tagged with
                // the read operType for receipts and "normal" otherwise, so the request stays
                // recorded even when only a reconnect happens.
                WaitingMessageDao.saveMessageFromJson(
                    json,
                    chatMessage.backId,
                    if (SystemPushStatus.read.type == chatMessage.operType) SystemPushStatus.read.type else "normal"
                )
                val manager = SocketHelper.getDefault()
                // When connected, the write is followed by postDeBouncer for this backId; when
                // not, only a reconnect is requested and the stored waiting message is left in
                // place.
                if (manager != null && manager.isConnect) {
                    LogUtils.e("SocketHelper1", json)
                    SocketHelper.send(json)
                    postDeBouncer(chatMessage.backId)
                } else {
                    SocketHelper.reconnect()
                }
            } catch (e: Exception) {
                // A failure while building, storing or writing the request marks the message
                // failed.
                e.printStackTrace()
                saveChatMessage(chatMessage, 2)
            }
        }).start()
    }

    /**
     * Common entry for new and resent messages. It copies the user's current name and avatar, and
     * diverts encrypted groups to sendGroupResendMessage after saving them as crypto messages.
     * Otherwise it sets the friend encryption fields and the disappearing settings, shows the
     * message unless this is a resend, and dispatches it by type through send.
     */
    fun sendMessageThree(
        messageType: MessageType, chatMessage: ChatMessage, isReSend: Boolean = false
    ) {
        chatMessage.senderName = AppSharePre.getPersonalInfo().name
        chatMessage.senderAvatar = AppSharePre.getPersonalInfo().avatar
        if (chatMessage.isGroupChat && groupInfo?.isEncryptGroup == 1) {//群安全功能开启，走加密发送
            chatMessage.isCryptoMessage = 1
            chatMessage.replaceSave()
            sendGroupResendMessage(messageType, chatMessage, isReSend)
            return
        }
        if (friendInfo != null) {
            createCryptoMessage(chatMessage)
        }
        initMessage(chatMessage)
        if (!isReSend && !chatMessage.isReSend) { //重发对话框里发送的消息不新增一条到聊天界面
            notifyConversation(chatMessage)
        }
        // An isNoSend message is shown and then stored as failed without any network call.
        if (chatMessage.isNoSend) {
            saveChatMessage(chatMessage, 2)
            return
        }
        send(messageType, chatMessage, isReSend)
    }

    /**
     * Sends a read receipt for one received disappearing message and skips own messages, system
     * messages and fd 0. It marks the message read, starts its expiry, then sends a system read
     * message whose content is a JSON array holding this backId.
     */
    fun sendReadMessage(message: ChatMessage, selfId: String?) {
        if (message.sender != selfId && message.type != MessageType.SYSTEM.type && message.fd > 0) {
            message.fr = true
            message.replaceSave()
            //收到的未读消息 开始计算过期时间
            MessageDao.updateExpiresStart(message)
            val backIds = ArrayList<String>()
            backIds.add(message.backId)
            val receipt = ChatHelper.createSystemMessage(
                roomId, null, JSON.toJSONString(backIds),
                SystemPushStatus.read.type, null, friendInfo?.friend_id, true, null, false
            )
            // The receipt is not saved here (isUpdate false); cryptoType 3 is set after
            // createCryptoMessage, which does not touch that field.
            createCryptoMessage(receipt, false)
            receipt.cryptoType = 3
            sendMessageLast(receipt)
        }
    }


    /**
     * Upload path for encrypted groups. With a sourceId already set it sends through SendRunnable
     * and returns the message. Otherwise a missing local file is saved as failed. Images and
     * videos go to UploadMultiCopyOverListener with their measured size, while file, audio and
     * collection messages go to UploadCopyOverListener. Locations go to
     * UploadPlaceCopyOverListener. Every path except the sourceId one returns null.
     */
    fun upload(chatMessage: ChatMessage, isReSend: Boolean): ChatMessage? {
        if (!TextUtils.isEmpty(chatMessage.sourceId)) {
            send(chatMessage, groupMembers, isReSend)
            return chatMessage
        }
        chatMessage.local_path?.takeIf { it.isNotEmpty() }?.apply {
            val file = File(this)
            if (!file.exists()) {//如果找不到上传的文件，就不进行上传了
                saveChatMessage(
                    chatMessage, 2
                )
                return null
            }

            if (chatMessage.type == MessageType.VIDEO.type || chatMessage.type == MessageType.IMAGE.type) {
                val files = ArrayList<File>()
                files.add(File(this))
                val framePath = chatMessage.image_path
                if (chatMessage.type == MessageType.VIDEO.type && !framePath.isNullOrEmpty()) {
                    val file = File(framePath)
                    if (file.exists()) {
                        files.add(file)
                    }
                }
                // The size is read from the media file when it is the only file, otherwise from
                // the video frame. Example: a video whose frame file is missing has one file and
                // is measured from the video path.
                val bitmapWidthHeight =
                    if (files.size == 1) PhotoBitmapUtils.getBitmapWidthHeight(file.absolutePath)
                    else PhotoBitmapUtils.getBitmapWidthHeight(framePath)



                checkFileCopyOver(
                    chatMessage, file, UploadMultiCopyOverListener(
                        this@SendUtils, files, chatMessage, bitmapWidthHeight, isReSend
                    )
                )
            } else if (chatMessage.type == MessageType.COLLECTION.type || chatMessage.type == MessageType.FILE.type || chatMessage.type == MessageType.AUDIO.type) {
                checkFileCopyOver(
                    chatMessage, file, UploadCopyOverListener(
                        this@SendUtils,
                        file,
                        chatMessage,
                        if (TextUtils.isEmpty(chatMessage.locationInfo)) null else Gson().fromJson(
                            chatMessage.locationInfo, ChatPlace::class.java
                        ),
                        isReSend
                    )
                )

            } else if (chatMessage.type == MessageType.LOCATION.type) {
                checkFileCopyOver(
                    chatMessage, file, UploadPlaceCopyOverListener(
                        this@SendUtils,
                        file,
                        chatMessage,
                        if (TextUtils.isEmpty(chatMessage.locationInfo)) null else Gson().fromJson(
                            chatMessage.locationInfo, ChatPlace::class.java
                        ),
                        isReSend
                    )
                )
            }
        } ?: let {
            // takeIf turns an empty path into null, so this branch handles both a null and an
            // empty local_path. Only a location whose locationImg starts with "http" is handled:
            // Glide downloads it and blocks this thread in get(), the file becomes local_path, and
            // it is uploaded as a place. Any other case returns null without changing the message
            // state.
            if (chatMessage.type == MessageType.LOCATION.type) {
                val locationInfo = chatMessage.locationInfo
                val fromJson = if (locationInfo.isNullOrEmpty()) null else Gson().fromJson(
                    locationInfo, ChatPlace::class.java
                )
                fromJson?.let { json ->
                    json.locationImg?.let { url ->
                        if (url.startsWith("http")) {
                            val file = GlideApp.with(AppContextWrapper.getApplicationContext())
                                .downloadOnly().load(url).submit().get()
                            chatMessage.local_path = file?.absolutePath
                            chatMessage.fileSize = file?.length()?.toString()
                            checkFileCopyOver(
                                chatMessage, file, UploadPlaceCopyOverListener(
                                    this@SendUtils, file, chatMessage, json, isReSend
                                )
                            )
                            return null
                        }
                    }

                }
            }
        }
        return null
    }

    /**
     * Location path for friend chats. isUpOrDownLoad stops a second start for the same message
     * object. It is cleared before returning on the sourceId and missing-file exits, and before a
     * map image download. An existing sourceId sends at once. A valid local file goes to the
     * private uploadLocation, and with no local path an http map image is downloaded through Glide
     * first. A missing local file returns without saving a failed state.
     */
    fun uploadLocation(chatMessage: ChatMessage, isReSend: Boolean = false) {
        if (chatMessage.isUpOrDownLoad) {
            return  //防止重复调接口
        }
        chatMessage.isUpOrDownLoad = true

        if (!TextUtils.isEmpty(chatMessage.sourceId)) {
            chatMessage.isUpOrDownLoad = false
            sendMessageLast(chatMessage, isReSend)
            return
        }
        val chatPlace = Gson().fromJson(chatMessage.locationInfo, ChatPlace::class.java)
        chatMessage.local_path?.takeIf { it.isNotEmpty() }?.apply {
            val file = File(this)
            if (!file.exists()) {//如果找不到上传的文件，就不进行上传了
                chatMessage.isUpOrDownLoad = false
                return
            }
            uploadLocation(
                chatPlace, chatMessage, file, isReSend
            )
        } ?: let {
            chatMessage.isUpOrDownLoad = false
            chatPlace.locationImg?.apply {
                if (this.startsWith("http")) {
                    val file = GlideApp.with(AppContextWrapper.getApplicationContext())
                        .downloadOnly().load(this).submit().get()
                    chatMessage.local_path = file?.absolutePath
                    chatMessage.fileSize = file?.length()?.toString()
                    file?.apply {
                        uploadLocation(
                            chatPlace, chatMessage, this, isReSend
                        )
                    }

                }
            }
        }
    }

    /**
     * Audio, file and collection path for friend chats. A message with a sourceId is sent
     * directly. Otherwise the flag is set and an existing local file goes to UploadFileListener. A
     * missing file or a null path clears the flag and returns without saving a failed state.
     */
    fun uploadFile(chatMessage: ChatMessage, isReSend: Boolean = false) {
        if (chatMessage.isUpOrDownLoad && !TextUtils.isEmpty(chatMessage.sourceId)) {
            sendMessageLast(chatMessage, isReSend);
            return
        }

        chatMessage.isUpOrDownLoad = true
        if (!TextUtils.isEmpty(chatMessage.sourceId)) {
            sendMessageLast(chatMessage, isReSend);
            return
        }


        chatMessage.local_path?.apply {

            val file = File(this)
            if (!file.exists()) {//如果找不到上传的文件，就不进行上传了
                chatMessage.isUpOrDownLoad = false
                return
            }
            checkFileCopyOver(
                chatMessage, file, UploadFileListener(
                    this@SendUtils, file, chatMessage, isReSend
                )
            )

            return
        } ?: let {//如果没有本地路径
            chatMessage.isUpOrDownLoad = false
            return
        }
    }

    /**
     * Image and video path for friend chats. With a sourceId it sends directly. Otherwise it
     * collects the media file and, for videos, an existing frame file, measures the size as upload
     * does, and hands both to UploadVideoFileListener. A missing file or a null path is saved as
     * failed.
     */
    fun uploadVideoFile(chatMessage: ChatMessage, isReSend: Boolean = false) {
        chatMessage.isUpOrDownLoad = true
        if (!TextUtils.isEmpty(chatMessage.sourceId)) {
            sendMessageLast(chatMessage, isReSend)
            return
        }

        if (!TextUtils.isEmpty(chatMessage.sourceId)
            && !chatMessage.measureInfo.isNullOrEmpty()
            && !TextUtils.isEmpty(
                JSON.parseObject(
                    chatMessage.measureInfo, MeasureModel::class.java
                ).frameUrl
            )
        ) {
            sendMessageLast(chatMessage, isReSend)
            return
        }

        Log.d("SendUtils541", "${chatMessage.backId}")
        val files = ArrayList<File>()
        chatMessage.local_path?.apply {
            val file = File(this)
            if (!file.exists()) {//如果找不到上传的文件，就不进行上传了
                chatMessage.isUpOrDownLoad = false
                saveChatMessage(
                    chatMessage, 2
                )
                return
            }
            files.add(file)

            val framePath = chatMessage.image_path
            if (chatMessage.type == MessageType.VIDEO.type && !framePath.isNullOrEmpty()) {
                val file = File(framePath)
                if (file.exists()) {
                    files.add(file)
                }
            }
            // framePath is non-null whenever files holds two entries, because the frame is added
            // only when it is non-empty and exists.
            val bitmapWidthHeight =
                if (files.size == 1) PhotoBitmapUtils.getBitmapWidthHeight(file.absolutePath)
                else PhotoBitmapUtils.getBitmapWidthHeight(framePath)


            checkFileCopyOver(chatMessage,
                file,
                UploadVideoFileListener(this@SendUtils, files, chatMessage, bitmapWidthHeight, isReSend)
            )

            return
        } ?: let {//如果没有本地路径
            chatMessage.isUpOrDownLoad = false
            saveChatMessage(chatMessage, 2)
            return
        }
    }


    /**
     * Starts a SendRunnable for the group members on its own thread, so callers return before the
     * send finishes.
     */
    @Throws(IOException::class)
    fun send(
        chatMessage: ChatMessage, groupMembers: List<GroupMember>?, isReSend: Boolean = false
    ) {
        Thread(SendRunnable(
            this, chatMessage, groupMembers, isReSend
        )).start()
    }

    /**
     * Batch read receipt for the whole room. On a background thread it marks every message
     * returned by getReadMessage for this room and user as read and starts each one's expiry. It
     * then sends one system read message listing all their backIds. Nothing is sent when the query
     * returns no messages.
     */
    fun sendReadMessage() {
        doAsync {
            val messageList = MessageDao.getReadMessage(roomId, AppSharePre.getId())
            val backIds = ArrayList<String>()
            for (message in messageList) {
                message.fr = true
                message.replaceSave()
                MessageDao.updateExpiresStart(message)
                backIds.add(message.backId)
            }
            if (backIds.size > 0) {
                val message = ChatHelper.createSystemMessage(
                    roomId, null, JSON.toJSONString(backIds),
                    SystemPushStatus.read.type, null, friendInfo?.friend_id, true, null, false
                )
                message.cryptoType = 3
                createCryptoMessage(message, false)
                sendMessageLast(message)
            }
        }
    }

    fun onCleared() {
    }

    /**
     * Shared final step of the friend location path: wraps the place and the file in an
     * UploadLocationListener and passes it to checkFileCopyOver.
     */
    private fun uploadLocation(
        place: ChatPlace, message: ChatMessage, file: File, isReSend: Boolean
    ) {
        checkFileCopyOver(
            message, file, UploadLocationListener(
                this, file, message, place, isReSend
            )
        )
    }

    @Throws(IllegalArgumentException::class)
    fun encrypt(json: JSONObject, message: ChatMessage, toRecord: String) {
        val sessionCipher = SignalWrapper.createSessionCipher(
            MyApplication.getInstants().myStore, SignalProtocolAddress(toRecord, 1)
        )
        val type = message.type
        when {
            type == MessageType.CARD.type || type == MessageType.TEXT.type -> {
                if (!message.content.isNullOrEmpty()) {
                    val encrypt = SignalWrapper.encrypt(sessionCipher, message.content)
                    jsonPut(json, "content", Base64.encodeBytes(encrypt.serialize()))
                    jsonPut(json, "cryptoType", encrypt.type)
                }
            }
            type == MessageType.LOCATION.type -> {
                if (message.locationInfo.isNullOrEmpty()) {
                    return
                }
                val chatPlace = JSON.parseObject(message.locationInfo, ChatPlace::class.java)
                // As in the two-argument form, the fileKey ciphertext type is stored in the place
                // before the place itself is encrypted.
                val encrypt = SignalWrapper.encrypt(sessionCipher, message.fileKey)
                chatPlace.cryptoType = encrypt.type
                jsonPut(json, "fileKey", Base64.encodeBytes(encrypt.serialize()))
                val encrypt1 =
                    SignalWrapper.encrypt(sessionCipher, JSON.toJSONString(chatPlace))
                jsonPut(json, "locationInfo", Base64.encodeBytes(encrypt1.serialize()))
                jsonPut(json, "cryptoType", encrypt1.type)
            }
            type == MessageType.VIDEO.type || type == MessageType.IMAGE.type || type == MessageType.FILE.type || type == MessageType.AUDIO.type -> {
                val encryptFile = SignalWrapper.encrypt(sessionCipher, message.fileKey)
                jsonPut(json, "fileKey", Base64.encodeBytes(encryptFile.serialize()))
                jsonPut(json, "cryptoType", encryptFile.type)
            }
            type == MessageType.COLLECTION.type -> {
                if (!message.content.isNullOrEmpty()) {
                    jsonPut(json, "content", message.content)
                }
                jsonPut(json, "measureInfo", message.measureInfo)
            }
        }
    }
}
