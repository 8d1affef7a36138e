package com.evnovik.im.helper

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.R
import com.evnovik.im.activity.ChatActivity
import com.evnovik.im.activity.GroupChatActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.listener.ListenableFuture
import com.evnovik.im.common.listener.SettableFuture
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.common.signal.crypto.IdentityHelper
import com.evnovik.im.common.signal.crypto.IdentityKeyUtil
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.FolderUtil
import com.evnovik.im.common.utils.GenerateRecordUtils
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.core.database.ChatCollectionMessage
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.TmpConversation
import com.evnovik.im.core.database.dao.CallLogDao
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.database.dao.TmpConversationDao
import com.evnovik.im.core.database.dao.WaitingMessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ConnectState
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.ReadCountModel
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.core.response.OfflineSessionResponse
import com.evnovik.im.jobs.DownloadFileJob
import org.greenrobot.eventbus.EventBus
import org.whispersystems.libsignal.protocol.CiphertextMessage
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import java.io.File
import java.util.UUID

/**
 * The receive side of chat: a message that arrives (IM socket, offline pull, push) is decrypted,
 * stored and shown, and its conversation, unread counts and notification are kept up to date.
 * Also syncs friends, groups and offline sessions, and answers the unread totals for the badges.
 */
object MessageHelper {
    private const val STRANGER_ROUTE = "stranger"
    private const val MAX_FORWARD_FILES = 9

    private val context: Context
        get() = AppContextWrapper.getApplicationContext()
    private val handler = Handler(Looper.getMainLooper())

    /** Rooms whose offline messages are being pulled, so one room is not pulled twice at once. */
    private val pulling = HashSet<String>()

    private val endRefresh = Runnable {
        EventBus.getDefault().post(MessageEvent("indexActivity", "messageEndRefresh", null))
        EventBusUtils.updateConversationAndCount()
    }

    /** My Signal identity public key (Base64); the server keeps offline messages per key. */
    fun getIdentityKey(): String? {
        val id = AppSharePre.getId() ?: return null
        return try {
            Base64.encodeBytes(IdentityKeyUtil.getIdentityKey(context, id.toLong()).serialize())
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A pre-key message carries the sender's identity key: it is stored before the message is
     * decrypted, so a sender who reinstalled is trusted again and later replies use the new key.
     */
    fun saveIdentityKey(message: ChatMessage) {
        saveIdentityKey(message.cryptoType, message.sender, message.content, message.fileKey, message.locationInfo)
    }

    fun saveIdentityKey(message: ChatCollectionMessage) {
        saveIdentityKey(message.cryptoType, message.sender, message.content, message.fileKey, message.locationInfo)
    }

    private fun saveIdentityKey(cryptoType: Int, sender: String?, vararg texts: String?) {
        if (cryptoType != 1 && cryptoType != CiphertextMessage.PREKEY_TYPE) return
        for (text in texts) {
            val key = try {
                PreKeySignalMessage(Base64.decode(text)).identityKey
            } catch (e: Exception) {
                null
            } ?: continue
            IdentityHelper.saveIdentity(context, sender, AppSharePre.getId(), Base64.encodeBytes(key.serialize()))
            return
        }
    }

    /** The preview of a message: another user's message is headed by its title (sender name). */
    fun getContent(isOther: Boolean, title: String?, content: String?): String {
        return if (isOther && !title.isNullOrEmpty()) "$title: ${content ?: ""}" else content ?: ""
    }

    /** The text a conversation shows for its newest message. */
    private fun preview(message: ChatMessage): String {
        val type = message.type
        val text = when (type) {
            MessageType.IMAGE.type, MessageType.AUDIO.type, MessageType.VIDEO.type, MessageType.FILE.type ->
                AttachmentManager.getChatContent(type)
            MessageType.LOCATION.type -> "[" + context.getString(R.string.location) + "]"
            MessageType.COLLECTION.type -> "[" + context.getString(R.string.chat_record) + "]"
            else -> message.content ?: ""
        }
        val inGroup = isGroup(message) && type != MessageType.SYSTEM.type && type != MessageType.WITHDRAW.type
        return getContent(inGroup && message.sender != AppSharePre.getId(), message.senderName, text)
    }

    /**
     * Puts a message at the head of its conversation (made when the room has none). An older
     * message than the conversation's newest changes nothing unless isUpdate (the newest one was
     * deleted and this one takes its place). isShowCount counts it as unread when it comes from
     * someone else and its chat is not open.
     */
    fun receiveNewsMessage(message: ChatMessage, isShowCount: Boolean, isUpdate: Boolean = false) {
        val roomId = message.roomid ?: return
        val fromOther = message.sender != AppSharePre.getId() && message.route != SystemPushStatus.syncMySend.type
        val unread = isShowCount && fromOther && !isChatOpen(roomId) && message.type != MessageType.SYSTEM.type
        if (message.route == STRANGER_ROUTE && FriendInfoDao.getFriend(roomId) == null && !GenerateRecordUtils.isOtherType(roomId)) {
            receiveStrangerMessage(message, unread)
            return
        }
        var conversation = ConversationDao.getConversation(roomId)
        if (conversation != null && !isUpdate && message.timestamp < conversation.timestamp) return
        if (conversation == null) {
            conversation = Conversation()
            conversation.roomId = roomId
            conversation.isEncrypted = message.isCryptoMessage == 1 && !isGroup(message)
            conversation.chatType = when {
                GenerateRecordUtils.isFileAssistant(roomId) -> ConversationType.FILE_ASSISTANT.value
                isGroup(message) -> ConversationType.GROUP_CHAT.value
                else -> ConversationType.SINGLE_CHAT.value
            }
        }
        val group = conversation.groupInfo
        val friend = conversation.friendInfo
        if (group != null) {
            conversation.name = group.name
            conversation.avatar = group.avatar
        } else if (friend != null) {
            conversation.name = friend.showname ?: friend.name
            conversation.avatar = friend.avatar
        }
        conversation.content = preview(message)
        conversation.timestamp = message.timestamp
        if (unread) {
            conversation.onlineMessage = conversation.onlineMessage + 1
            if (isGroup(message) && ChatHelper.findAtSelf(message.atModelList)) conversation.setIsAtMe("true")
        }
        ConversationDao.setConversationStatus(conversation)
        conversation.replaceSave()
        EventBusUtils.updateConversationAndCount(conversation)
        if (unread && RoomSettingHelper.getRoomSetting(roomId)?.isShield != true) notifyMessage(message, conversation.name)
    }

    /** A stranger's message goes to its temporary conversation and to the temporary-chat box. */
    private fun receiveStrangerMessage(message: ChatMessage, unread: Boolean) {
        val roomId = message.roomid
        val tmp = TmpConversationDao.getConversation(roomId) ?: TmpConversation().apply {
            this.roomId = roomId
            chatType = ConversationType.SINGLE_CHAT.value
            userId = if (message.sender == AppSharePre.getId()) message.receiver else message.sender
            name = message.senderName ?: message.userName
            avatar = message.senderAvatar ?: message.avatar
        }
        tmp.content = preview(message)
        tmp.timestamp = message.timestamp
        if (unread) tmp.onlineMessage = tmp.onlineMessage + 1
        tmp.replaceSave()
        GenerateRecordUtils.generateTmpChatBox()
        val box = ConversationDao.getConversation(GenerateRecordUtils.TMP_CHAT_BOX_ROOM_ID) ?: return
        box.content = tmp.content
        box.timestamp = tmp.timestamp
        if (unread) box.onlineMessage = box.onlineMessage + 1
        box.replaceSave()
        EventBus.getDefault().post(MessageEvent("TmpChatBoxActivity", "updateConversation"))
        EventBusUtils.updateConversationAndCount(box)
        if (unread) notifyMessage(message, tmp.name)
    }

    /** Group messages name no receiver (a group conversation may not exist yet). */
    private fun isGroup(message: ChatMessage): Boolean = message.receiver.isNullOrEmpty() || message.isGroupChat

    private fun isChatOpen(roomId: String): Boolean {
        val current = MyApplication.getCurrentActivity()
        return MyApplication.isForeground() && (current is ChatActivity && current.ROOM_ID == roomId ||
                current is GroupChatActivity && GroupChatActivity.ROOM_ID == roomId)
    }

    private fun notifyMessage(message: ChatMessage, title: String?) {
        val body = JSONObject()
        body["routeType"] = if (isGroup(message)) "groupChat" else "singleChat"
        body["roomId"] = message.roomid
        body["title"] = title ?: message.senderName
        body["content"] = preview(message)
        MyApplication.getInstance().notifier?.notify(body)
    }

    /** Shows the room's newest remaining message in its conversation (empty when none is left). */
    fun updateConversation(roomId: String) {
        val conversation = ConversationDao.getConversation(roomId) ?: return
        val last = MessageDao.getLastMessage(roomId)
        conversation.content = if (last != null) preview(last) else ""
        conversation.replaceSave()
        EventBusUtils.updateConversationAndCount(conversation)
    }

    /**
     * Unread totals: finalTotal (message tab) leaves out muted rooms, realTotal (app icon) counts
     * all, rtcTotal counts the calls not yet seen.
     */
    fun getUnReadCount(): ListenableFuture<ReadCountModel> {
        val future = SettableFuture<ReadCountModel>()
        doAsync {
            var all = 0
            var shown = 0
            ConversationDao.getConversations().forEach {
                if (it.hidden == "1") return@forEach
                val count = it.msgNum + it.onlineMessage
                all += count
                if (it.roomSetting?.isShield != true) shown += count
            }
            future.set(ReadCountModel(shown, all, CallLogDao.getReadCount()))
        }
        return future
    }

    /** Unread messages of every room but this one (the back button of a chat). */
    fun getUnReadNumOutSide(roomId: String): Int {
        return ConversationDao.getUnReadConversations(roomId).sumBy { it.msgNum + it.onlineMessage }
    }

    /** Friends from the server; isInit also drops the local friends (and their chats) the server no longer has. */
    fun getFriendList(isInit: Boolean = false, callback: () -> Unit) {
        FriendInterface.getFriendList(object : BaseRequestCallback<ArrayList<FriendInfo>>() {
            override fun onSuccess(t: ArrayList<FriendInfo>) {
                doAsync {
                    if (isInit) DataHelper.initFriends(t) else DataHelper.saveFriendsFromNet(t)
                    EventBusUtils.updateConversation()
                    callback()
                }
            }
        })
    }

    /** Groups from the server; isInit also drops the local groups the server no longer has. */
    fun getGroupList(isInit: Boolean = false) {
        GroupInterface.getGroupList(object : BaseRequestCallback<ArrayList<GroupInfo>>() {
            override fun onSuccess(t: ArrayList<GroupInfo>) {
                doAsync {
                    if (isInit) DataHelper.initGroups(t) else DataHelper.saveGroups(t)
                    EventBusUtils.updateConversation()
                }
            }
        })
    }

    /** Rooms with messages waiting on the server; each is pulled. */
    fun getSessionList() {
        ChatInterface.getChatSessionList(object : BaseRequestCallback<ArrayList<OfflineSessionResponse>>() {
            override fun onSuccess(t: ArrayList<OfflineSessionResponse>) {
                t.forEach { getOfflineMessage(it.roomId, if (it.chatType == ConversationType.GROUP_CHAT.value) 1 else 0) }
            }
        })
    }

    /**
     * Pulls a room's waiting messages (type 0 single, 1 group), takes each in, and acknowledges
     * them until the server has none left; an open chat then reloads them.
     */
    fun getOfflineMessage(roomId: String?, type: Int) {
        if (roomId.isNullOrEmpty() || AppSharePre.getPersonalInfo() == null) return
        synchronized(pulling) { if (!pulling.add(roomId)) return }
        doAsync {
            val count = try { pullOfflineMessage(roomId, type) } finally {
                synchronized(pulling) { pulling.remove(roomId) }
            }
            if (type == 0) EventBusUtils.updateSingleOfflineMessage(count, roomId) else EventBusUtils.updateGroupOfflineMessage(count, roomId)
        }
    }

    /** Takes in and acknowledges a room's waiting messages on this thread; returns how many came. */
    fun pullOfflineMessage(roomId: String, type: Int): Int {
        var count = 0
        var list = if (type == 0) ChatInterface.getOfflineMessageV129(roomId) else GroupInterface.getGroupOfflineMessageListV129(roomId)
        while (!list.isNullOrEmpty()) {
            list.forEach { receiveMessage(it) }
            count += list.size
            val ids = list.mapNotNull { it.messageId }
            list = if (type == 0) ChatInterface.msgAckV129(ids, roomId)
            else GroupInterface.msgAckV129(roomId, ids.mapNotNull { it.toLongOrNull() })
        }
        return count
    }

    /** My own messages sent from my other devices. */
    fun getOwnerOfflineMessage() {
        if (AppSharePre.getPersonalInfo() == null) return
        doAsync {
            ChatInterface.getOwnOfflineMessage()?.forEach {
                it.route = SystemPushStatus.syncMySend.type
                receiveMessage(it)
            }
        }
    }

    /** The tab title shows "loading" for a moment while all offline messages come in. */
    fun delayRefresh() {
        EventBusUtils.updateConnectState(ConnectState.START_LOADING.type)
        handler.removeCallbacks(endRefresh)
        handler.postDelayed(endRefresh, 3000)
    }

    /** Drops what is queued for the session: pending refreshes, pulls and offline-pull requests. */
    fun clearMessageque() {
        handler.removeCallbacksAndMessages(null)
        synchronized(pulling) { pulling.clear() }
        if (AppSharePre.getPersonalInfo() != null) WaitingMessageDao.deleteFlag()
    }

    /** More than nine files cannot be forwarded at once. */
    fun isHadMaxSizeFileMsg(list: List<ChatMessage>): Boolean {
        return ChatHelper.isFilterFileCount(list) > MAX_FORWARD_FILES
    }

    /** A chat record inside the selection: records are not nested. */
    fun checkCollectionMsgHasNext(list: List<ChatMessage>): Boolean {
        return list.any { it.type == MessageType.COLLECTION.type }
    }

    /**
     * Merges the selected messages of a chat into one chat-record message (a file of the messages,
     * oldest first, titled after the chat) to forward; null when the file cannot be written.
     */
    fun handlerCollectionMessage(list: ArrayList<ChatMessage>, sendUtils: SendUtils): ArrayList<ChatMessage>? {
        val messages = list.sortedBy { it.timestamp }
        val file = File(FolderUtil.getDownloadFileDir(), "collection_" + UUID.randomUUID() + ".json")
        try {
            file.writeText(GsonHelper.toJson(messages))
        } catch (e: Exception) {
            return null
        }
        val content = messages.take(4).joinToString("\n") { getContent(true, it.senderName ?: it.userName, preview(it)) }
        val name = sendUtils.groupInfo?.name ?: sendUtils.friendInfo?.showname
        val title = (if (name.isNullOrEmpty()) "" else "$name ") + context.getString(R.string.chat_record)
        val roomId = sendUtils.groupInfo?.roomId ?: sendUtils.friendInfo?.roomId ?: ""
        val message = ChatHelper.createCollectionMessage(file, roomId, null, content, title)
        val id = UUID.randomUUID().toString()
        message.backId = id
        message.messageId = id
        return arrayListOf(message)
    }

    /**
     * Takes in a system message: read receipts, resend requests and friend and group changes.
     */
    fun handleSystemMessage(item: ChatMessage) {
        val type = item.operType
        val roomId = item.roomid
        when (type) {
            SystemPushStatus.read.type -> MessageDao.handleReadMessage(item.content, { EventBusUtils.updateExpiringMessages(it) }) { updateConversation(it) }
            "resend" -> ChatHelper.handleReSendMsg(item)
            SystemPushStatus.crypto.type -> ChatHelper.receiveSystemMsg(item, item.senderName)
            SystemPushStatus.autoPassFriend.type -> {
                JSON.parseObject(item.content, FriendInfo::class.java)?.let { DataHelper.saveFriendsData(it) }
                item.userName = item.senderName
                ChatHelper.createAutoPassFriendSystemMessage(item)
                EventBus.getDefault().post(MessageEvent("mainActivity", "agreeWithYou", null))
            }
            SystemPushStatus.addAdmin.type -> ChatHelper.createAdminMessage(item)
            "removeAdmin" -> ChatHelper.deleteAdminMessage(item)
            SystemPushStatus.openUserForbidSpeak.type, "closeUserForbidSpeak" -> {
                item.members?.forEach { GroupMemberDao.updateSilenced(roomId, it.userId, type == SystemPushStatus.openUserForbidSpeak.type) }
                if (type == SystemPushStatus.openUserForbidSpeak.type) ChatHelper.openUserForbidSpeak(item) else ChatHelper.closeUserForbidSpeak(item)
                EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateSilenced"))
            }
            SystemPushStatus.openGroupForbidSpeak.type, "closeGroupForbidSpeak" -> {
                GroupDao.updateGroupSilenced(roomId, type == SystemPushStatus.openGroupForbidSpeak.type)
                if (type == SystemPushStatus.openGroupForbidSpeak.type) ChatHelper.openGroupForbidSpeakMessage(item) else ChatHelper.closeGroupForbidSpeakMessage(item)
                EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateSilenced"))
            }
            SystemPushStatus.transferGroup.type -> ChatHelper.createTransferSystemMessage(roomId, item.members?.firstOrNull()?.userId,
                    item.members?.firstOrNull()?.name, item.timestamp, item.messageId)
            SystemPushStatus.openInviteSwitch.type, SystemPushStatus.closeInviteSwitch.type ->
                ChatHelper.createInviteToggleMessage(roomId, type == SystemPushStatus.openInviteSwitch.type, item.timestamp, item.messageId)
            SystemPushStatus.leaveGroup.type -> {
                item.userName = item.operInfo?.toString()
                ChatHelper.createExitGroupSystemMessage(item)
            }
            SystemPushStatus.Band.type -> ChatHelper.createGroupBandMessage(item)
            SystemPushStatus.NonWhiteUser.type -> ChatHelper.createNonWhiteUserMessage(item)
            SystemPushStatus.DelNonWhiteUser.type -> ChatHelper.createDeleteNonWhiteUserMessage(item)
            "dissolved" -> ChatHelper.createDissolved(item)?.let {
                GroupDao.getGroupInfo(roomId)?.let { group -> group.status = 1; group.replaceSave() }
                SendHelper().notifyConversation(it)
                EventBusUtils.updateDisbandGroup(it)
            }
            SystemPushStatus.createGroup.type, SystemPushStatus.invite.type, SystemPushStatus.scanQrcodejoin.type, "deleteMember" -> {
                getGroupList()
                val name = item.operInfo?.toString() ?: ""
                item.content = if (type == "deleteMember") "\"" + name + "\"" + context.getString(R.string.quited_group)
                else ChatHelper.getContentStr(name, item.members ?: emptyList(), AppSharePre.getPersonalInfo())
                item.save()
                SendHelper().notifyConversation(item)
            }
            else -> {
                item.save()
                SendHelper().notifyConversation(item)
            }
        }
    }

    /**
     * Takes in one message that arrived (socket, offline pull): decrypts it, stores it, and
     * shows it in its chat and conversation. Withdraw and delete change the message they name; a
     * call's "initiating" message rings the call screen instead.
     */
    internal fun receiveMessage(message: ChatMessage) {
        val roomId = message.roomid ?: return
        when (message.type) {
            MessageType.WITHDRAW.type -> {
                val target = MessageDao.getMessageRoom(message.messageId, roomId) ?: return
                target.type = MessageType.WITHDRAW.type
                target.content = (if (message.sender == AppSharePre.getId()) context.getString(R.string.you2)
                else "\"" + (message.senderName ?: message.userName ?: "") + "\"") + context.getString(R.string.chehui_tips)
                target.replaceSave()
                SendHelper().notifyConversation(target, false)
                receiveNewsMessage(target, false, MessageDao.getLastMessage(roomId)?.messageId == target.messageId)
                return
            }
            MessageType.DELETE.type -> {
                ChatMessage().apply {
                    setIsDelete("1")
                    updateAll("messageId=? and roomid=?", message.messageId, roomId)
                }
                SendHelper().notifyConversation(message, false)
                updateConversation(roomId)
                return
            }
            MessageType.RTC_AUDIO.type, MessageType.RTC_VIDEO.type -> if (message.operType == "initiating") {
                CommonInterface.checkInitiating(AppSharePre.getPersonalInfo(), false)
                return
            }
        }
        if (MessageDao.getMessageRoom(message.messageId, roomId) != null) return
        if (isGroup(message) && GroupDao.getGroupInfo(roomId) == null) {
            GroupInterface.getGroupListSynchronize()?.let { DataHelper.saveGroups(ArrayList(it)) }
        } else if (!isGroup(message) && message.sender != AppSharePre.getId() && !GenerateRecordUtils.isOtherType(roomId)
                && message.route != STRANGER_ROUTE && FriendInfoDao.getFriendInfo(message.sender) == null) {
            FriendInterface.getFriendInfo(message.sender)?.let { DataHelper.saveFriendsData(it) }
        }
        message.sendState = if (message.sender == AppSharePre.getId()) 1 else 0 // mine (from my other device) is sent; another's attachment is not fetched yet
        if (message.type == MessageType.SYSTEM.type) {
            if (ChatHelper.createShotSystemMsg(message)) return
        } else if (message.isCryptoMessage == 1 && !decrypt(message)) {
            return
        }
        message.replaceSave()
        if (message.isCryptoMessage == 1) {
            if (isGroup(message)) ChatHelper.receiveSystemGroupMsg(message) else ChatHelper.receiveSystemMsg(message, message.senderName)
        }
        receiveNewsMessage(message, true)
        SendHelper().notifyConversation(message, false)
        DownloadFileJob(context).downloadFile(message) // an attachment is fetched as the download settings say
    }

    /** False when the message must not be shown (a resend of it was asked for instead). */
    private fun decrypt(message: ChatMessage): Boolean {
        when (message.type) {
            MessageType.TEXT.type, MessageType.CARD.type -> {
                val plain = ChatHelper.decrypt(message, message.content)
                ChatHelper.checkDecrypt(plain, message)
                message.content = plain
            }
            MessageType.LOCATION.type -> {
                message.fileKey = ChatHelper.decrypt(message, message.fileKey)
                message.locationInfo = ChatHelper.decrypt(message, message.locationInfo)
            }
            MessageType.IMAGE.type, MessageType.VIDEO.type, MessageType.FILE.type, MessageType.AUDIO.type ->
                return !ChatHelper.checkFileKeyDecrypt(message)
        }
        return true
    }
}
