/*
 * Builds chat messages, system notices and file records for the messenger, stores them through
 * LitePal, and decrypts message text and attachments. Group-management events (muting, admins,
 * ownership, invites, QR joins, exits) become localized notices. Each notice is made by
 * createSystemMessage and then pushed to the open conversation through SendHelper, EventBus or
 * MessageHelper. The send and download helpers read the saved ChatMessage row back and choose an
 * action from its type and its sendState or downloadState. Decryption goes through a Signal
 * session cipher built per sender by createSessionCipher; file keys with a comma are split into an
 * AES key pair. The text decrypt is @Synchronized on this object, so session state is never used
 * by two threads at once.
 */
package com.evnovik.im.helper

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Log

import androidx.fragment.app.FragmentManager

import com.annimon.stream.Stream
import com.google.gson.Gson

import com.alibaba.fastjson.JSON
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.signal.crypto.SessionUtil
import com.evnovik.im.common.signal.crypto.SignalWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.CryptoToggle
import com.evnovik.im.common.utils.CryptoUtils
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.FolderUtil
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.core.database.ChatCollectionMessage
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.TmpConversation
import com.evnovik.im.core.database.User
import com.evnovik.im.core.database.WaitingMessage
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.model.AesFileModel
import com.evnovik.im.core.model.ArticleMessageModel
import com.evnovik.im.core.model.ChatPlace
import com.evnovik.im.core.model.ContactCardModel
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.ForbidSpeakModel
import com.evnovik.im.core.model.FriendStatus
import com.evnovik.im.core.model.GroupOperateModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.MyMemberBean
import com.evnovik.im.core.model.OtherInitiateModel
import com.evnovik.im.core.model.RtcMessageStatus
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.utils.MediaFileUtil
import com.evnovik.im.fragment.ChatMoreActionFragment
import com.evnovik.im.jobs.DownloadFileJob
import com.evnovik.im.kxt.toHashMap
import com.zhangke.websocket.WebSocketManager

import java.io.File
import java.util.Calendar
import java.util.UUID

import org.json.JSONArray
import org.litepal.crud.DataSupport
import org.greenrobot.eventbus.EventBus
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.state.SignalProtocolStore

object ChatHelper {
    /**
     * Resolved once, on first use, from AppContextWrapper. The notice builders further down mostly
     * call MyApplication.getContext() instead, so only a few methods depend on this property.
     */
    private val context: Context by lazy {
        AppContextWrapper.getApplicationContext()
    }
    /**
     * No method of this object reads or writes this property, so it holds whatever outside code
     * last assigned, shared by every caller of the singleton.
     */
    var groupInfo: GroupInfo? = null

    /**
     * Callback that initPickDialog hands to ChatMoreActionFragment; pick receives the index of the
     * option the user chose.
     */
    interface OnItemPickListener {
        fun pick(position: Int)
    }

    /**
     * The model-based notice builders pass a null messageId, so createSystemMessage uses the
     * current time in milliseconds as the id and the current clock as the timestamp. A null model
     * produces nothing. The member name is wrapped in literal double quotes ahead of the localized
     * suffix.
     */
    fun closeUserForbidSpeak(model: ForbidSpeakModel?) {
        val context = MyApplication.getContext()
        if (model != null) {
            val forbidMember =
                ChatHelper.createSystemMessage(model.roomId, null, "\"" + model.members?.name + "\"" + context.getString(R.string.group_manager_operate_14),
                    SystemPushStatus.openUserForbidSpeak.type)
            SendHelper().notifyConversation(forbidMember)
        }
    }

    /**
     * Group-wide variant: the text has no member name, only the fixed localized string, and it is
     * stored under the openGroupForbidSpeak operType before being pushed to the conversation.
     */
    fun closeGroupForbidSpeakMessage(model: ForbidSpeakModel?) {
        val context = MyApplication.getContext()
        if (model != null) {
            val forbidMember =
                    ChatHelper.createSystemMessage(model.roomId, null, context.getString(R.string.group_manager_operate_11),
                            SystemPushStatus.openGroupForbidSpeak.type)
            SendHelper().notifyConversation(forbidMember)
        }
    }

    /**
     * Same shape as closeUserForbidSpeak(model): one quoted member name plus a suffix, one notice,
     * persisted first and then pushed through SendHelper.notifyConversation.
     */
    fun openUserForbidSpeak(model: ForbidSpeakModel?) {
        val context = MyApplication.getContext()
        if (model != null) {
            val forbidMember =
                    ChatHelper.createSystemMessage(model.roomId, null, "\"" + model.members?.name + "\"" + context.getString(R.string.group_manager_operate_13),
                            SystemPushStatus.openUserForbidSpeak.type)
            SendHelper().notifyConversation(forbidMember)
        }
    }

    /**
     * Builds the group-wide mute notice from a model, using the current time because the model
     * carries no timestamp.
     */
    fun openGroupForbidSpeakMessage(model: ForbidSpeakModel?) {
        val context = MyApplication.getContext()
        if (model != null) {
            val forbidGroup =
                    ChatHelper.createSystemMessage(model.roomId, null, context.getString(R.string.group_manager_operate_10),
                            SystemPushStatus.openGroupForbidSpeak.type)
            SendHelper().notifyConversation(forbidGroup)
        }
    }

    /**
     * The ChatMessage overloads copy the incoming messageId, operType and timestamp into the
     * notice. The notice therefore sits at the server's time in history, not at the local clock,
     * and has a stable id.
     */
    fun openGroupForbidSpeakMessage(message: ChatMessage?) {
        val context = MyApplication.getContext()
        if (message != null) {
            val forbidGroup =
                    ChatHelper.createSystemMessage(message.roomid, message.messageId, context.getString(R.string.group_manager_operate_9),
                            message.operType, message.timestamp)
            SendHelper().notifyConversation(forbidGroup)
        }
    }

    /**
     * Mirror of openGroupForbidSpeakMessage(message) with the closing text; the incoming operType
     * is kept as is.
     */
    fun closeGroupForbidSpeakMessage(message: ChatMessage?) {
        val context = MyApplication.getContext()
        if (message != null) {
            val forbidGroup =
                    ChatHelper.createSystemMessage(message.roomid, message.messageId, context.getString(R.string.group_manager_operate_12),
                            message.operType, message.timestamp)
            SendHelper().notifyConversation(forbidGroup)
        }
    }

    /**
     * Builds one notice per listed member and sends the whole batch in one notifyConversations
     * call. If the member is the current user, the text is the second-person string; anyone else
     * is named in quotes. Every notice in the batch carries the same messageId and timestamp.
     */
    fun closeUserForbidSpeak(message: ChatMessage?) {
        val context = MyApplication.getContext()
        val myself = AppSharePre.getPersonalInfo()
        val messageList = ArrayList<ChatMessage>()
        if (message != null) {
            for (member in message.members) {
                val sysMsg = if (member.userId == myself.id) {
                    context.getString(R.string.group_manager_operate_18)
                } else {
                    "\"" + member.name + "\"" + context.getString(R.string.group_manager_operate_19)
                }
                messageList.add(
                        ChatHelper.createSystemMessage(message.roomid, message.messageId, sysMsg, message.operType, message.timestamp)
                )
            }
            SendHelper().notifyConversations(messageList)
        }
    }

    /**
     * Like closeUserForbidSpeak(message). When the muted member is the current user and operInfo
     * is non-blank, operInfo is placed in quotes between two localized fragments. A null or blank
     * operInfo falls back to the shorter string.
     */
    fun openUserForbidSpeak(message: ChatMessage?) {
        val context = MyApplication.getContext()
        val myself = AppSharePre.getPersonalInfo()
        val messageList = ArrayList<ChatMessage>()
        if (message != null) {
            for (member in message.members) {
                val isMyself = member.userId == myself.id
                // operInfo is checked through toString(), so any non-null object whose string form
                // is empty counts as missing.
                val noOperInfo = message.operInfo == null || TextUtils.isEmpty(message.operInfo.toString())
                val sysMsg = if (isMyself) {
                    if (noOperInfo)
                        context.getString(R.string.group_manager_operate_15)
                    else
                        context.getString(R.string.group_manager_operate_16) + "\"" + message.operInfo + "\"" + context.getString(R.string.group_manager_operate_16_2)
                } else {
                    "\"" + member.name + "\"" + context.getString(R.string.group_manager_operate_17)
                }
                messageList.add(
                        ChatHelper.createSystemMessage(message.roomid, message.messageId, sysMsg, message.operType, message.timestamp)
                )
            }
            SendHelper().notifyConversations(messageList)
        }
    }

    /**
     * For each listed member, first writes admin type 1 into the local GroupMember row, then
     * builds the notice. Updating before notifying means a screen reloading members on the notice
     * already sees the new role. A null message or null member list still ends in a
     * notifyConversations call with an empty list.
     */
    fun createAdminMessage(message: ChatMessage?) {
        val context = MyApplication.getContext()
        val myself = AppSharePre.getPersonalInfo()
        val messageList = ArrayList<ChatMessage>()
        message?.members?.forEach { member ->
            val sysMsg = if (member.userId == myself.id) {
                // The current user's row is looked up by myself.id, with an empty string when that
                // id is null.
                GroupMemberDao.updateMemberAdminType(message.roomid, myself.id ?: "", 1)
                if (message.operInfo != null && !TextUtils.isEmpty(message.operInfo.toString()))
                    context.getString(R.string.group_manager_operate_4) + "\"" + message.operInfo + "\"" + context.getString(R.string.group_manager_operate_4_2)
                else
                    context.getString(R.string.group_manager_operate_3)
            } else {
                GroupMemberDao.updateMemberAdminType(message.roomid, member.userId, 1)
                if (message.operInfo != null && !TextUtils.isEmpty(message.operInfo.toString()))
                    "\"" + member.name + "\"" + context.getString(R.string.group_manager_operate_6) + "\"" + message.operInfo + "\"" + context.getString(R.string.group_manager_operate_6_2)
                else
                    "\"" + member.name + "\"" + context.getString(R.string.group_manager_operate_5)
            }
            // Unlike deleteAdminMessage, these notices get a null messageId, so each one receives
            // a time-based id from createSystemMessage.
            messageList.add(
                    ChatHelper.createSystemMessage(message.roomid, null, sysMsg, message.operType, message.timestamp)
            )
        }
        SendHelper().notifyConversations(messageList)
    }

    /**
     * Reverse of createAdminMessage: sets admin type 0 in the local GroupMember row for each
     * listed member, then queues a notice. The notice uses the second-person text for the current
     * user and the quoted name for others.
     */
    fun deleteAdminMessage(message: ChatMessage?) {
        val context = MyApplication.getContext()
        val myself = AppSharePre.getPersonalInfo()
        val messageList = ArrayList<ChatMessage>()
        message?.members?.forEach { member ->
            if (member.userId == myself.id) {
                GroupMemberDao.updateMemberAdminType(message.roomid, myself.id ?: "", 0)
                messageList.add(
                        ChatHelper.createSystemMessage(message.roomid, message.messageId, context.getString(R.string.group_manager_operate_7), message.operType, message.timestamp)
                )
            } else {
                GroupMemberDao.updateMemberAdminType(message.roomid, member.userId, 0)
                messageList.add(
                        ChatHelper.createSystemMessage(message.roomid, message.messageId, "\"" + member.name + "\"" + context.getString(R.string.group_manager_operate_8), message.operType, message.timestamp)
                )
            }
        }
        SendHelper().notifyConversations(messageList)
    }

    /**
     * 格式化超过5分钟的时间消息
     */
    fun getTimeDescription(list: List<ChatMessage>) {
        if (list.isEmpty()) return
        // The scan runs from the last index down to 0. The last element
        // always shows its time, and later ones show it only when more than 300 seconds passed
        // since the last shown timestamp.
        var beforeTimestamp = list[list.size - 1].timestamp
        var index = list.size
        // Example with a newest-first list of timestamps [700000, 350000, 0] ms. Index 2 compares
        // 0 with 0, which is not over 300 s, and is shown as the last element. Index 1 is 350 s
        // after the anchor, so it is shown and becomes the anchor. Index 0 is 350 s after that, so
        // it is shown too. Had index 0 been 500000 it would be hidden.
        while (--index >= 0) {
            if (isDisplayTime(beforeTimestamp, list[index].timestamp)) {
                list[index].displayTime = true
                beforeTimestamp = list[index].timestamp
            } else {
                if (index == list.size - 1) {
                    list[index].displayTime = true
                } else {
                    list[index].displayTime = false
                }
            }
            // Every element gets a formatted description, whether or not displayTime is set, so
            // the adapter can decide separately.
            list[index].descrpiton = DataUtils.formatTimeBase(list[index].timestamp)
        }
    }

    /**
     * 5分钟时间判断
     */
    fun isDisplayTime(l1: Long, l2: Long): Boolean {
        // Each value is truncated to whole seconds before subtracting. For example, 1999 and
        // 302000 ms become 1 and 302, a gap of 301, which is over 300. A gap of exactly 300 s
        // returns false, and an l2 older than l1 gives a negative gap and false.
        return l2 / 1000 - l1 / 1000 > 300
    }


    /**
     * 判断2分钟能不能短信息撤回
     */
    fun isDisplayWithDraw(timestamp: Long): Boolean {
        // The window is 120000 ms, so a message sent 119 s ago passes and one sent 121 s ago does
        // not. A timestamp ahead of the device clock gives a negative difference and also passes.
        return System.currentTimeMillis() - timestamp < 120000
    }

    fun isDisplay(message: ChatMessage): Boolean {
        // Withdraw is offered only for the current user's own messages that are still inside the
        // two-minute window.
        return isDisplayWithDraw(message.timestamp) && (message.sender == AppSharePre.getId())
    }

    /**
     * 获取送出消息的position
     */
    fun getWithdrawPosition(messageId: String, list: List<ChatMessage>): Int {
        // Linear scan returning the index of the first message whose messageId matches, or -1 when
        // none does. position is never reassigned, so it only supplies that -1.
        var position = -1
        var index = 0
        for (t in list) {
            if (t.messageId == messageId) {
                return index
            }
            index++
        }
        return position
    }

    /**
     * 获取当前会话的位置
     */
    fun getConversationByRoomId(roomId: String, conversations: List<Conversation>): Int {
        // Same scan as getWithdrawPosition, keyed on roomId over conversations; returns the first
        // matching index or -1.
        var position = -1
        var index = 0
        for (t in conversations) {
            if (t.roomId == roomId) {
                return index
            }
            index++
        }
        return position
    }

    /**
     * 接收消息
     */
    fun getChatMessage(list: List<ChatMessage>, chatMessage: ChatMessage): ChatMessage? {
        // First tries list.indexOf, which relies on ChatMessage equality. If that fails, it falls
        // back to the first entry with the same backId, which lets a locally created message be
        // matched before it has its server id. The matched entry is updated in place and returned.
        // When nothing matches, null is returned and every ?. assignment below is skipped.
        val index = list.indexOf(chatMessage)
        var deleteWithdrawMsg: ChatMessage? = null
        if (index == -1) {
            for (t in list) {
                if (t.backId == chatMessage.backId) {
                    deleteWithdrawMsg = t
                    break
                }
            }
        } else {
            deleteWithdrawMsg = list[index]
        }
        //处理撤回消息
        if (chatMessage.type == MessageType.WITHDRAW.type) {
            // For a withdraw, the list entry takes the withdraw text and type, so the adapter
            // redraws it as a withdrawn placeholder in the same position.
            deleteWithdrawMsg?.content = chatMessage.content
            deleteWithdrawMsg?.type = MessageType.WITHDRAW.type
        }
        deleteWithdrawMsg?.fd = chatMessage.fd
        // isFr is a string; only a value equal to "true", ignoring case, gives true, and anything
        // else, including null, gives false.
        deleteWithdrawMsg?.fr = chatMessage.isFr?.toBoolean() ?: false
        deleteWithdrawMsg?.expiresStart = chatMessage.expiresStart
        deleteWithdrawMsg?.ft = chatMessage.ft
        deleteWithdrawMsg?.sendState = chatMessage.sendState
        // Overwriting messageId makes an entry that was matched by backId adopt the server's id,
        // so later lookups by messageId find it.
        deleteWithdrawMsg?.messageId = chatMessage.messageId
        deleteWithdrawMsg?.timestamp = chatMessage.timestamp
        return deleteWithdrawMsg
    }

    /**
     * Soft delete: every row of the room gets isDelete "1" and stays in the table. Queries
     * elsewhere in this object only read rows with isDelete "0". A null roomId is passed straight
     * into the LitePal condition.
     */
    fun deleteChatMessage(roomId: String?) {
        ChatMessage().apply {
            isDelete = 1.toString()
            updateAll("roomId=?", roomId)
        }
    }

    /**
     * For each id, sets delFlag "true" on GroupMember rows matched by userId alone, with no room
     * in the condition. saveOrUpdate inserts a new row holding only delFlag when no row matches. A
     * null list does nothing.
     */
    fun deleteMemberOper(deluser: List<Long>?) {
        deluser?.forEach { it ->
            GroupMember().apply {
                delFlag = "true"
                saveOrUpdate("userId=?", it.toString())
            }
        }
    }

    /**
     * Performs the same soft delete as deleteChatMessage: every row of the room is marked isDelete
     * "1".
     */
    fun deleteMessage(roomId: String?) {
        ChatMessage().apply {
            isDelete = 1.toString()
            updateAll("roomId=?", roomId)
        }
    }

    /**
     * 过滤空聊天对话
     */
    fun filterBlankList(list: List<Conversation>): ArrayList<Conversation> {
        Log.e("JSON", list.size.toString())
        val newList = ArrayList<Conversation>()
        // Keeps only conversations whose roomId is non-null and non-empty and copies them into a
        // new list, so the caller can change the result without touching the input.
        newList.addAll(Stream.of(list).filter { !it.roomId.isNullOrEmpty() }.toList())
        return newList
    }

    /**
     * Copies every item unchanged into a fresh ArrayList; the size is logged but nothing is
     * filtered out.
     */
    fun tmpFilterBlankList(list: List<TmpConversation>): ArrayList<TmpConversation> {
        Log.e("JSON", list.size.toString())
        val newList = ArrayList<TmpConversation>()
        newList.addAll(list)
        return newList
    }

    /**
     * 获取筛选后过滤J解散群
     */
    fun filterGroupDisMissList(list: List<Conversation>): ArrayList<Conversation> {
        // Group conversations (chatType beginning with "group") survive only when their groupInfo
        // status is 0; a null groupInfo drops them. The file assistant is always kept. Any other
        // conversation is kept only when it has a non-empty name.
        val newList = ArrayList<Conversation>()
        list.forEach {
            if (it.chatType?.startsWith("group") == true) {
                if (it.groupInfo?.status == 0) {
                    newList.add(it)
                }
            } else if (it.chatType == ConversationType.FILE_ASSISTANT.value) {
                newList.add(it)
            } else if (!it.name.isNullOrEmpty()) {
                newList.add(it)
            }
        }
        return newList
    }

    /**
     * Returns false for a null list and false as soon as one message falls on the given calendar
     * day; it returns true only after every message was checked without a match.
     */
    fun hasMessageByDate(mList: List<ChatMessage>?, date: CalendarDay): Boolean {
        if (mList == null) {
            return false
        }
        for (chatMessage in mList) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = chatMessage.timestamp
            val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH counts from 0, so 1 is added before the comparison with date.month.
            val month = calendar.get(Calendar.MONTH) + 1
            val year = calendar.get(Calendar.YEAR)
            if (dayOfMonth == date.day && month == date.month && year == date.year) {
                return false
            }
        }
        return true
    }

    //获取当前输入的名字和成员信息
    fun getFilterMember(members: List<MyMemberBean>, atList: List<String>?): List<MyMemberBean> {
        // Returns the members whose userId appears in atList, in the order of members, not of
        // atList. A null atList finds nothing, so the result is empty. The second list is copied
        // element by element into the returned one.
        val searchList = ArrayList<MyMemberBean>()
        val searchListDelFlag = ArrayList<MyMemberBean>()
        members.forEach { member ->
            val atId = atList?.find { it == member.userId }
            if (member.userId == atId) {
                searchListDelFlag.add(member)
            }
        }
        searchListDelFlag.forEach {
            searchList.add(it)
        }
        return searchList
    }

    /**
     * Offline variant where mentioned ids arrive as Long; matching is by decimal string, so the
     * Long 42 matches the userId "42".
     */
    fun getFilterMemberOffline(members: List<MyMemberBean>, atList: List<Long>?): List<MyMemberBean> {
        val searchList = ArrayList<MyMemberBean>()
        val searchListDelFlag = ArrayList<MyMemberBean>()
        members.forEach { member ->
            val atId = atList?.find { it.toString() == member.userId }
            if (member.userId == atId.toString()) {
                searchListDelFlag.add(member)
            }
        }
        searchListDelFlag.forEach {
            searchList.add(it)
        }
        return searchList
    }

    //获取不在群聊的联系人
    fun getFriendInfo(groupMember: List<GroupMember>, friends: List<FriendInfo>, findInGroup: Boolean): List<FriendInfo> {
        // Keeps each friend whose friend_id equals no GroupMember userId, then sorts the result by
        // name. Kotlin's sortBy puts null names first.
        val frds = ArrayList<FriendInfo>()
        friends.forEach { f ->
            if (Stream.of(groupMember).filter { it.userId == f.friend_id }.toList().isNullOrEmpty()) {
                frds.add(f)
            }
        }
        frds.sortBy { it.name }
        return frds
    }

    /**
     * 添加群管理员系统消息
     */
    fun createManagerOperateMessage(model: GroupOperateModel) {
        // One notice per member of the model, each with a time-based id and the current clock. A
        // null member list sends an empty batch.
        val context = MyApplication.getContext()
        val list = arrayListOf<ChatMessage>()
        model.members?.forEach {
            list.add(
                    ChatHelper.createSystemMessage(model.roomId, null, "\"" + it.name + "\"" + context.getString(R.string.group_manager_operate_1),
                            SystemPushStatus.addAdmin.type)
            )
        }
        SendHelper().notifyConversations(list)
    }

    /**
     * 取消群管理员系统消息
     */
    fun createManagerOperateCancelMessage(model: GroupOperateModel) {
        // Same batch shape as createManagerOperateMessage, with the cancel text and the same
        // addAdmin operType.
        val context = MyApplication.getContext()
        val list = arrayListOf<ChatMessage>()
        model.members?.forEach {
            list.add(
                    ChatHelper.createSystemMessage(model.roomId, null, "\"" + it.name + "\"" + context.getString(R.string.group_manager_operate_2),
                            SystemPushStatus.addAdmin.type)
            )
        }
        SendHelper().notifyConversations(list)
    }

    /**
     * 转让群主
     */
    fun createTransferSystemMessage(roomId: String?, ownerId: String?, ownerName: String?, time: Long? = null, messageId: String? = null) {
        // When the new owner is the current user, the local rows change first:
        // updateOwnerAdminType sets the old owner row to 0 and the current user's row becomes 9.
        // updateSilenced is then posted so the group chat screen refreshes. The notice is built
        // from a quoted name only when someone else takes over.
        val sysMsg: String
        if (ownerId == AppSharePre.getId()) {
            GroupMemberDao.updateOwnerAdminType(roomId ?: "", 0)
            GroupMemberDao.updateMemberAdminType(roomId ?: "", AppSharePre.getId() ?: "", 9)
            EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateSilenced"))
            sysMsg = MyApplication.getInstance().getString(R.string.you_are_now_the_group_manager)
        } else {
            sysMsg = "\"" + ownerName + "\"" + MyApplication.getInstance().getString(R.string.is_now_the_group_manager)
        }
        val transferGroupMessage = ChatHelper.createSystemMessage(roomId, messageId, sysMsg, SystemPushStatus.transferGroup.type, time)
        SendHelper().notifyConversation(transferGroupMessage)
        // Posted in both branches after the notice, so the settings screen reloads the managers
        // whichever user became owner.
        EventBus.getDefault().post(MessageEvent("GroupSettingActivity", "updateGroupManager"))
    }

    /**
     * Stores the tip under openInviteSwitch or closeInviteSwitch according to isOpen. The built
     * message is not pushed to the conversation here; only the updateGroupManager event is posted.
     */
    fun createInviteToggleMessage(roomId: String, isOpen: Boolean, time: Long? = null, messageId: String? = null) {
        if (isOpen) {
            val tips = MyApplication.getInstance().getString(R.string.group_invite_open_tips)
            ChatHelper.createSystemMessage(roomId, messageId, tips, SystemPushStatus.openInviteSwitch.type, time)
        } else {
            val tips = MyApplication.getInstance().getString(R.string.group_invite_close_tips)
            ChatHelper.createSystemMessage(roomId, messageId, tips, SystemPushStatus.closeInviteSwitch.type, time)
        }
        EventBus.getDefault().post(MessageEvent("GroupSettingActivity", "updateGroupManager"))
    }

    fun createTmpCueChatMessage(
        content: String,
        receiver: String?,
        roomId: String?
    ): ChatMessage {
        // A system-typed message saved immediately with the default sendState 0; sender and ids
        // come from createMessage.
        return createMessage(content, receiver, roomId,
                MessageType.SYSTEM.type)
    }

    fun createTextMessage(
            content: String,
            receiver: String?,
            roomId: String?,
            sendState: Int = 0
    ): ChatMessage {
        return createMessage(content, receiver, roomId,
                MessageType.TEXT.type, sendState)
    }

    /**
     * Builds a system-typed message without saving it. checkDecrypt uses it as the carrier for a
     * resend request that only travels over the wire.
     */
    fun createReadMessage(content: String, receiver: String?, roomId: String?, sendState: Int = 0): ChatMessage {
        return createMessage(content, receiver, roomId,
                MessageType.SYSTEM.type, sendState, save = false)
    }

    /**
     * backId is always a fresh UUID, and messageId takes the server id when given, otherwise the
     * same UUID. The stored content ends up as status.type. The message is saved and pushed only
     * when findFirstData finds no existing row; a duplicate returns null, so callers must handle
     * null.
     */
    fun createRtcMessage(
            content: String,
            type: String,
            sender: String?,
            roomId: String?,
            messageId: String?,
            receiver: String? = AppSharePre.getId(),
            status: RtcMessageStatus
    ): ChatMessage? {
        val uuid = UUID.randomUUID().toString()
        val message = ChatMessage()
        message.messageId = messageId ?: uuid
        message.type = type
        message.sender = sender
        message.receiver = receiver
        message.roomid = roomId
        message.backId = uuid
        message.timestamp = System.currentTimeMillis()
        message.content = content
        message.content = status.type
        if (message.findFirstData() == null) {
            message.replaceSave()
            SendHelper().notifyConversation(message)
            return message
        }
        return null
    }

    /**
     * Builds an unsaved collection message with no messageId or backId. sendState is -1, the
     * file's path, name and byte length are copied in, and the title goes into measureInfo.
     */
    fun createCollectionMessage(file: File, roomId: String, receiver: String?, content: String, title: String): ChatMessage {
        val myself = AppSharePre.getPersonalInfo()
        val message = ChatMessage()
        message.type = MessageType.COLLECTION.type
        message.receiver = receiver
        message.roomid = roomId
        message.timestamp = System.currentTimeMillis()
        message.sender = myself.id
        message.fileName = file.name
        message.sendState = -1
        message.local_path = file.absolutePath
        message.fileSize = file.length().toString()
        message.content = content
        message.measureInfo = title
        return message
    }

    /**
     * backId and messageId share one UUID, so the later server acknowledgement can be matched
     * either way. The place is stored as a fastjson string in locationInfo, and the row is saved
     * before returning.
     */
    fun createLocationMessage(file: File, place: ChatPlace, roomId: String, receiver: String?): ChatMessage {
        val myself = AppSharePre.getPersonalInfo()
        val message = ChatMessage()
        message.type = "location"
        message.receiver = receiver
        message.roomid = roomId
        val uuid = UUID.randomUUID().toString()
        message.backId = uuid
        message.messageId = uuid
        message.timestamp = System.currentTimeMillis()
        message.sender = myself.id
        message.fileName = file.name
        message.sendState = 0
        message.local_path = file.absolutePath
        message.fileSize = file.length().toString()
        message.locationInfo = JSON.toJSONString(place)
        message.save()
        return message
    }

    /**
     * Central builder behind nearly every notice in this object. sender is always the current
     * user's id, and a null messageId or timestamp falls back to the current time. isCryptoMessage
     * is stored as 1 or 0. The object is returned whether or not it was written, so callers using
     * shouldPersist = false receive an unsaved message.
     */
    fun createSystemMessage(roomId: String?, messageId: String?, content: String, operType: String, timestamp: Long? = null, receiver: String? = null,
                            isCryptoMessage: Boolean = false, systemDescription: String? = null,
                            shouldPersist: Boolean = true, type: String = "system"
    ): ChatMessage {
        val message = ChatMessage()
        message.messageId = messageId ?: System.currentTimeMillis().toString()
        message.operType = operType
        message.type = type
        message.backId = UUID.randomUUID().toString()
        message.systemDescription = systemDescription
        message.sender = AppSharePre.getId()
        message.roomid = roomId
        message.receiver = receiver
        message.timestamp = timestamp ?: System.currentTimeMillis()
        message.content = content
        message.isCryptoMessage = if (isCryptoMessage) 1 else 0
        // The findFirstData check runs only when persisting. If a matching row already exists, no
        // second row is written, but the fresh unsaved object is still returned.
        if (shouldPersist && message.findFirstData() == null) {
            message.replaceSave()
        }
        return message
    }

    fun createQRCodeJoinSystemMessage(roomId: String?, qrcodeAvatars: List<String>? = null, time: Long? = null, messageId: String? = null): ChatMessage {
        // The joined names are appended directly after the localized prefix, with no quotes around
        // them.
        val sysMsg = "${MyApplication.getInstance().getString(R.string.join_scan_qr_code_system_message)}${getInviteStr(qrcodeAvatars)}"
        return ChatHelper.createSystemMessage(roomId, messageId, sysMsg, SystemPushStatus.scanQrcodejoin.type, time)
    }

    /**
     * familiarRobot must be a JSON object of a MyMemberBean. Gson returns null for a null string,
     * and the userId read that follows would then throw. The text thanks "you" when the sharer is
     * the current user and names the sharer otherwise. The notice is stored but not pushed here.
     */
    fun createQRCodeJoinSystemMessage(roomId: String?, familiarRobot: String?, userName: String?, timestamp: Long? = null, messageId: String? = null) {
        val familiarRobotUser = Gson().fromJson(familiarRobot, MyMemberBean::class.java)
        val sysMsg = if (familiarRobotUser.userId == AppSharePre.getId()) {
            "\"" + userName + "\"" + MyApplication.getInstance().getString(R.string.joined_group_chat_qr_code_you_shared)
        } else {
            "\"" + userName + "\"" + MyApplication.getInstance().getString(R.string.joined_group_chat_qr_code_shared_by) + "\"" +
                    familiarRobotUser.name +
                    "\"" + MyApplication.getInstance().getString(R.string.joined_group_chat_qr_code_shared_by_end)
        }
        ChatHelper.createSystemMessage(roomId, messageId, sysMsg, SystemPushStatus.scanQrcodejoin.type, timestamp)
    }

    /**
     * Joins the strings with "、" and adds no separator after the last one, so ["A","B","C"] gives
     * "A、B、C". A null or empty list gives "".
     */
    private fun getInviteStr(qrcodeAvatars: List<String>?): String {
        val builder = StringBuilder()
        qrcodeAvatars?.forEachIndexed { index, it ->
            builder.apply {
                append(it).apply {
                    if (index != qrcodeAvatars.size - 1) {
                        append("、")
                    }
                }
            }
        }
        return builder.toString()
    }

    /**
     * Looks up each id's GroupMember row in the given room and joins the names with "、". Every id
     * must have a stored row, because findFirst returns null otherwise and reading name would
     * throw.
     */
    private fun searchGroupMembers(userIds: List<Long>?, roomId: String?): String {
        val builder = StringBuilder()
        userIds?.forEachIndexed { index, userId ->
            val groupMember = DataSupport.where("userId=? and roomId=?", userId.toString(), roomId).findFirst(GroupMember::class.java)
            builder.append(groupMember.name)
            if (index != userIds.size - 1) {
                builder.append("、")
            }
        }
        return builder.toString()
    }

    fun _createArticleMessage(
            title: String,
            url: String, coverImg: String, forwardLevel: Int? = 0
    ): ChatMessage {
        // The cover, title, url and forward level are serialized into the content, and the message
        // is left without receiver or room for the caller to fill in.
        val articleContent = GsonHelper.toJson(ArticleMessageModel(coverImg, title, url, forwardLevel))
        return createArticleMessage(articleContent, null, null)
    }

    /**
     * Builds an unsaved article message. backId and messageId are one UUID, and sendState is -1.
     * The same JSON goes into both content and measureInfo, and cryptoType is fixed at 3.
     */
    private fun createArticleMessage(content: String, receiver: String?, roomId: String?): ChatMessage {
        val uuid = UUID.randomUUID().toString()
        val message = ChatMessage()
        message.sender = AppSharePre.getPersonalInfo().id
        message.receiver = receiver
        message.backId = uuid
        message.content = content
        message.timestamp = System.currentTimeMillis()
        message.messageId = uuid
        message.roomid = roomId
        message.cryptoType = 3
        message.measureInfo = content
        message.type = MessageType.ARTICLE.type
        message.sendState = -1
        return message
    }

    private fun createCardMessage(content: String, receiver: String?, roomId: String?): ChatMessage {
        // Saved immediately through createMessage with sendState 0, unlike the article builder.
        return createMessage(content, receiver, roomId, MessageType.CARD.type)
    }

    fun createFriendCardMessage(receiver: String?, roomId: String?, info: FriendInfo?): ChatMessage {
        val cardModel = ContactCardModel(if (info?.avatar.isNullOrEmpty()) {
            ""
        } else {
            info?.avatar
        }, info?.friend_id, "+${info?.dialCode}\u00A0${info?.mobile}", info?.name, info?.uid, info?.sex)
        val cardContent = GsonHelper.toJson(cardModel)
        return createCardMessage(cardContent, receiver, roomId)
    }


    /**
     * An empty receiver marks a group message and goes to the group chat screen; anything else
     * goes to the single chat screen. With b left at true, the message is also passed to
     * MessageHelper.receiveNewsMessage for the conversation list.
     */
    private fun notifyConversation(message: ChatMessage, b: Boolean = true) {
        if (TextUtils.isEmpty(message.receiver)) {
            EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateMessage", message))
        } else {
            EventBus.getDefault().post(MessageEvent("chatActivity", "updateMessage", message))
        }
        if (b)
            MessageHelper.receiveNewsMessage(message, true)

    }

    fun inviteByMyself(strs: List<String>): String {
        // All invitee names sit inside one pair of quotes, joined by "、", between the two
        // localized fragments.
        return MyApplication.getContext().getString(R.string.you_invite) + "\"" + getInviteStr(strs) + "\"" + MyApplication.getContext().getString(R.string.join_the_group)
    }
    /**
     * Same joining as getInviteStr, applied to member names; a null list gives "".
     */
    private fun getGroupStr(members: List<MyMemberBean>?): String {
        val builder = StringBuilder()
        members?.forEachIndexed { index, it ->
            builder.apply {
                append(it.name).apply {
                    if (index != members.size - 1) {
                        append("、")
                    }
                }
            }
        }
        return builder.toString()
    }

    fun isIncludeMe(members: List<MyMemberBean>?, info: UserInfo?): Boolean {
        // True when any member's userId equals info.id. With a null info, only a member whose
        // userId is null would match, and a null list gives false.
        return members?.find {
            it.userId == info?.id
        } != null
    }

    fun isInclude(list: List<Long>?, userInfo: UserInfo): Boolean {
        // Compares each Long by its decimal string against userInfo.id; a null list gives false.
        return list?.find {
            it.toString() == userInfo.id
        } != null
    }

    private fun getOtherNamesStr(members: List<MyMemberBean>?, myself: UserInfo?): String {
        // Drops the current user before joining, so the list [me, A, B] gives "A、B".
        val exceptMyList: List<MyMemberBean>? = members?.filter { it.userId != myself?.id }
        val builder = StringBuilder()
        exceptMyList?.forEachIndexed { index, it ->
            builder.apply {
                append(it.name).apply {
                    if (index != exceptMyList.size - 1) {
                        append("、")
                    }
                }
            }
        }
        return builder.toString()
    }
    fun createExitGroupSystemMessage(chatMessage: ChatMessage) {
        // The notice reuses the incoming messageId, so a repeated push refers to the same id.
        // deleteMember is posted with false after the notice is sent.
        val sysMsg = "\"" + chatMessage.userName + "\"" +
                AppContextWrapper.getApplicationContext().getString(R.string.quited_group)
        val quitGroupMessage =
                ChatHelper.createSystemMessage(chatMessage.roomid, chatMessage.messageId, sysMsg, SystemPushStatus.leaveGroup.type)
        SendHelper().notifyConversation(quitGroupMessage)
        EventBus.getDefault().post(MessageEvent("GroupChatActivity", "deleteMember", false))
    }
    /**
     * 创建聊天消息
     */
    private fun createMessage(
            content: String,
            receiver: String?,
            roomId: String?,
            type: String,
            sendState: Int = 0,
            measureInfo: String = "",
            save: Boolean = true
    ): ChatMessage {
        // backId and messageId share one UUID, and measureInfo defaults to an empty string. The
        // row is written only when save is true, which createReadMessage turns off.
        val uuid = UUID.randomUUID().toString()
        val message = ChatMessage()
        message.sender = AppSharePre.getPersonalInfo().id
        message.receiver = receiver
        message.backId = uuid
        message.timestamp = System.currentTimeMillis()
        message.messageId = uuid
        message.roomid = roomId
        message.measureInfo = measureInfo
        message.content = content
        message.type = type
        message.sendState = sendState
        if (save) {
            message.save()
        }
        return message
    }

    /**
     * Used for messages arriving from elsewhere: receiver defaults to the current user and sender
     * is taken as given. Like createRtcMessage, it saves and pushes only when no matching row
     * exists and returns null for a duplicate.
     */
    fun createMessage(
            content: String,
            type: String,
            sender: String?,
            roomId: String?,
            messageId: String?,
            receiver: String? = AppSharePre.getId()
    ): ChatMessage? {
        val uuid = UUID.randomUUID().toString()
        val message = ChatMessage()
        message.messageId = messageId ?: uuid
        message.type = type
        message.sender = sender
        message.receiver = receiver
        message.roomid = roomId
        message.backId = uuid
        message.timestamp = System.currentTimeMillis()
        message.content = content
        if (message.findFirstData() == null) {
            message.replaceSave()
            SendHelper().notifyConversation(message)
            return message
        }
        return null
    }

    /**
     * Calls with only file, roomId and receiver bind to the overload without a duration, because
     * Kotlin prefers the candidate that needs no default values. Both overloads end up with
     * duration 0.
     */
    fun createFileMessage(file: File, roomId: String, receiver: String?, duration: Long = 0L): ChatMessage {
        return createFileMessage(listOf(file), roomId, receiver, duration)
    }

    fun createFileMessage(file: File, roomId: String, receiver: String?): ChatMessage {
        return createFileMessage(listOf(file), roomId, receiver)
    }

    fun createFileMessage(
            files: List<File?>?,
            roomId: String,
            receiver: String?,
            duration: Long = 0L,
            messageId: String? = null,
            fileSize: String? = null
    ): ChatMessage {
        // files must be non-null and non-empty; a null list throws on !! and an empty list throws
        // on index 0.
        val file = files!![0]
        val myself = AppSharePre.getPersonalInfo()
        val message = ChatMessage()
        // The chat type is derived from the path by AttachmentManager, and a null file is treated
        // as an empty path. The placeholder content comes from the same type, so type and content
        // always agree.
        val chatMessageType = AttachmentManager.getChatMessageType(file?.absolutePath ?: "")
        message.type = chatMessageType
        message.receiver = receiver
        message.roomid = roomId
        val id = messageId ?: UUID.randomUUID().toString()
        message.backId = id
        message.messageId = id
        message.timestamp = System.currentTimeMillis()
        message.sender = myself.id
        message.fileName = file?.name
        message.sendState = 0
        message.duration = duration.toString()
        message.local_path = file?.absolutePath
        message.fileSize = fileSize ?: file?.length().toString()
        message.content = AttachmentManager.getChatContent(chatMessageType)
        // With two or more files, the second one's path is stored in image_path; with one file,
        // image_path repeats the main file's path.
        if (files.size > 1) {
            message.image_path = files[1]?.absolutePath
        } else {
            message.image_path = file?.absolutePath
        }
        message.save()
        return message
    }

    /**
     * Variant taking an explicit fileName in place of file.name; it sets no duration or image_path
     * and saves the row before returning.
     */
    fun createFileMessage(
            file: File,
            roomId: String,
            receiver: String?,
            messageId: String? = null,
            fileName: String,
            fileSize: String? = null
    ): ChatMessage {
        val myself = AppSharePre.getPersonalInfo()
        val message = ChatMessage()
        val chatMessageType = AttachmentManager.getChatMessageType(file.absolutePath ?: "")
        message.type = chatMessageType
        message.receiver = receiver
        message.roomid = roomId
        val id = messageId ?: UUID.randomUUID().toString()
        message.backId = id
        message.messageId = id
        message.timestamp = System.currentTimeMillis()
        message.sender = myself.id
        message.fileName = fileName
        message.sendState = 0
        message.local_path = file.absolutePath
        message.fileSize = fileSize ?: file.length().toString()
        message.content = AttachmentManager.getChatContent(chatMessageType)
        message.save()
        return message
    }
    /**
     * Adds the encrypted-chat notices only for a room that has no Conversation row and no live
     * crypto notice yet. It needs a FriendInfo row for the sender. The time passed is 100 ms
     * before the incoming message, so the notices sort ahead of it. With no history,
     * createCryptoSystemMessage goes 10000 ms further back: a message at 1000000 gives 989900.
     */
    fun receiveSystemMsg(message: ChatMessage, showName: String? = null) {
        val isFirstMsg = DataSupport.where("roomId=?", message.roomid).findFirst(Conversation::class.java)
        val isFirstCryptoMsg = DataSupport.where("operType=? and roomId=? and isDelete=?", "crypto", message.roomid, "0").findFirst(ChatMessage::class.java)
        if (isFirstMsg == null && isFirstCryptoMsg == null) {
            val friendInfo = DataSupport.where("friend_id=?", message.sender).findFirst(FriendInfo::class.java)
            friendInfo?.apply {
                ChatHelper.createCryptoSystemMessage(message.roomid, showName ?: friendInfo.showname, friendInfo.friend_id, message.timestamp - 100, false)
            }
        }
    }
    fun receiveSystemGroupMsg(message: ChatMessage) {
        val isFirstMsg = DataSupport.where("roomId=?", message.roomid).findFirst(Conversation::class.java)
        val isFirstCryptoMsg = DataSupport.where("operType=? and roomId=? and isDelete=?", SystemPushStatus.crypto.type, message.roomid, "0").findFirst(ChatMessage::class.java)
        if (isFirstMsg == null && isFirstCryptoMsg == null) {
            // Group counterpart; the room's Conversation and crypto-notice checks are the same,
            // but no friend lookup is needed.
            ChatHelper.createCryptoGroupSystemMessage(message.roomid, message.timestamp - 100)
        }
    }
    /**
     * Returns at once when a non-deleted crypto notice already exists, so repeated calls add
     * nothing. Notices are dated 500 ms before the oldest stored message. Without history they use
     * time minus 10000, or the current time if time is null. The timestamp flag picks the wording:
     * true gives "you invite", false gives "invites you". The given sender is stored as the
     * receiver of each notice.
     */
    fun createCryptoSystemMessage(roomid: String?, familiar: String?, sender: String?, time: Long? = null, timestamp: Boolean = true) {
        val isCrypto = DataSupport.where("operType=? and roomId=? and isDelete=?", SystemPushStatus.crypto.type, roomid, "0").findFirst(ChatMessage::class.java)
        if (isCrypto != null) return
        if (roomid != null) {
            val firstMessage = MessageDao.getFirstMessageFromHistory(roomid)
            val messageTime = if (firstMessage != null) {
                firstMessage.timestamp - 500
            } else {
                time?.minus(10000)
            }
            val inviteTipsMsg = if (timestamp) {
                "${MyApplication.getInstance().getString(R.string.you_invite)}\"$familiar\"${MyApplication.getInstance().getString(R.string.to_the_encrypted_chat)}"
            } else {
                "\"$familiar\"${MyApplication.getInstance().getString(R.string.invites_you_to_enter_the_encrypted_chat)}"
            }
            // All four notices are persisted by createSystemMessage as they are built. Only the
            // invite tip is handed to receiveNewsMessage, and only when the room had no history.
            val inviteTips = ChatHelper.createSystemMessage(roomid, null, inviteTipsMsg, SystemPushStatus.invite.type, messageTime, sender, true)
            val listMsg = mutableListOf(MyApplication.getInstance().getString(R.string.screenshot_on_chat_interface_is_prohibited),
                    MyApplication.getInstance().getString(R.string.message_destruction_tip),
                    MyApplication.getInstance().getString(R.string.end_to_end_encryption_no_messages_will_kept_one_the_server))
            val messageList = arrayListOf<ChatMessage>()
            listMsg.forEach {
                messageList.add(ChatHelper.createSystemMessage(roomid, null,
                        it, SystemPushStatus.crypto.type, messageTime, sender, true))
            }
            messageList.add(inviteTips)
            if (firstMessage == null) {
                MessageHelper.receiveNewsMessage(inviteTips, true)
            }
        }
    }
    /**
     * Variant without the invite tip: the same three crypto notices, dated as in the overload
     * above, are sent together through notifyConversations with false.
     */
    fun createCryptoSystemMessage(roomid: String?, friendId: String, time: Long? = null) {
        val isCrypto = DataSupport.where("operType=? and roomId=? and isDelete=?", SystemPushStatus.crypto.type, roomid, "0").findFirst(ChatMessage::class.java)
        if (isCrypto != null) return
        if (roomid != null) {
            val firstMessage = MessageDao.getFirstMessageFromHistory(roomid)
            val messageTime = if (firstMessage != null) {
                firstMessage.timestamp - 500
            } else {
                time?.minus(10000)
            }
            val listMsg = mutableListOf(MyApplication.getInstance().getString(R.string.screenshot_on_chat_interface_is_prohibited),
                    MyApplication.getInstance().getString(R.string.message_destruction_tip),
                    MyApplication.getInstance().getString(R.string.end_to_end_encryption_no_messages_will_kept_one_the_server))
            val messageList = arrayListOf<ChatMessage>()
            listMsg.forEach {
                messageList.add(ChatHelper.createSystemMessage(roomid, null,
                        it, SystemPushStatus.crypto.type, messageTime, friendId, true))
            }
            SendHelper().notifyConversations(messageList, false)
        }
    }
    /** A group I have just created: its only message is the local "create" notice, so the server holds nothing older. */
    fun isFirstCreateGroup(roomId: String?): Boolean {
        // Fetching at most two non-deleted rows is enough to tell exactly one message from more
        // than one.
        val messages = DataSupport.where("roomId=? and isDelete=?", roomId ?: "", "0").limit(2).find(ChatMessage::class.java)
        return messages.size == 1 && messages[0].operType == "create"
    }

    /** Pulls the room's waiting messages from the server; if any came, history becomes the room's newest count messages. */
    fun pullHistoryMessage(history: MutableList<ChatMessage>, roomId: String, queryTimeStamp: Long, count: Int) {
        // An early return when pullOfflineMessage(roomId, 1) yields 0 leaves history untouched.
        // maxOf keeps the limit at 1 or more, so a count of 0 still reloads the newest row.
        if (MessageHelper.pullOfflineMessage(roomId, 1) == 0) return
        history.clear()
        history.addAll(DataSupport.where("roomId=? and isDelete=?", roomId, "0").order("timestamp desc").limit(maxOf(count, 1)).find(ChatMessage::class.java))
    }

    /** Puts the end-to-end encryption tip (not stored) before the oldest message of a first page (newest first). */
    fun addEncryptTips(messages: MutableList<ChatMessage>, roomId: String?) {
        // An empty list uses the current time. The tip is dated 1 ms before the oldest message, so
        // in newest-first order it lands after it. Its messageId is fixed per room and
        // shouldPersist = false, so the database is never queried or written for it.
        val oldest = messages.lastOrNull()?.timestamp ?: System.currentTimeMillis()
        messages.add(createSystemMessage(roomId, "encrypt_tips_$roomId",
                MyApplication.getInstance().getString(R.string.end_to_end_encryption_no_messages_will_kept_one_the_server),
                SystemPushStatus.crypto.type, oldest - 1, shouldPersist = false))
    }

    /**
     * Group version. It dates the two notices 100 ms before the room's last message rather than
     * its first. Without a last message it uses time minus 10000, or the current time if time is
     * null. The notices are always persisted. They are pushed when shouldDelay is true, or when
     * the room had no messages and timestamp is false.
     */
    fun createCryptoGroupSystemMessage(roomid: String?, time: Long? = null, shouldDelay: Boolean = false, timestamp: Boolean = false) {
        val isCrypto = DataSupport.where("operType=? and roomId=? and isDelete=?", SystemPushStatus.crypto.type, roomid, "0").findFirst(ChatMessage::class.java)
        if (isCrypto != null) return
        if (roomid != null) {
            val lastMessage = MessageDao.getLastMessage(roomid)
            val messageTime = if (lastMessage != null) {
                lastMessage.timestamp - 100
            } else {
                time?.minus(10000)
            }
            val listMsg = mutableListOf(MyApplication.getInstance().getString(R.string.screenshot_on_chat_interface_is_prohibited),
                    MyApplication.getInstance().getString(R.string.end_to_end_encryption_no_messages_will_kept_one_the_server))
            val messageList = arrayListOf<ChatMessage>()
            listMsg.forEach {
                messageList.add(ChatHelper.createSystemMessage(roomid, null,
                        it, SystemPushStatus.crypto.type, messageTime, isCryptoMessage = true))
            }
            if (shouldDelay) {
                SendHelper().notifyConversations(messageList, shouldDelay)
            } else {
                if (lastMessage == null && !timestamp) SendHelper().notifyConversations(messageList, shouldDelay)
            }
        }
    }

    /**
     * Stores the tip with the original message's receiver and crypto flag, then sends it through
     * the private notifyConversation, which posts to the chat screen and updates the conversation
     * list.
     */
    fun createDeleteNonWhiteUserMessage(message: ChatMessage) {
        val tips = context.getString(R.string.non_whitelisted_users_cannot_use_the_double_delete_function_please_contact_us_to_activate)
        val systemMessage = ChatHelper.createSystemMessage(message.roomid, null, tips, SystemPushStatus.DelNonWhiteUser.type,
                null, message.receiver, message.isCryptoMessage == 1)
        notifyConversation(systemMessage)
    }

    fun createGroupShotSystemMsg(item: ChatMessage) {
        // The display name comes from the sender's GroupMember showName in this room for group
        // chats, or from the FriendInfo showname for single chats. In both cases it falls back to
        // the raw sender id when the row or the name is missing.
        val sender = if (item.isGroupChat()) {
            val member = DataSupport.where("userId=? and roomId=?", item.sender, item.roomid).findFirst(GroupMember::class.java)
            if (member != null) {
                member.run {
                    if (!showName.isNullOrEmpty()) {
                        member.showName
                    } else {
                        item.sender
                    }
                }
            } else {
                item.sender
            }
        } else {
            val friend = FriendInfoDao.getFriendInfoNoDelFlag(item.sender)
            if (friend != null) {
                friend.run {
                    if (!showname.isNullOrEmpty()) {
                        friend.showname
                    } else {
                        item.sender
                    }
                }
            } else {
                item.sender
            }
        }
        // Only the in-memory message changes; nothing is saved here.
        item.content = "\"" + sender + "\"" + MyApplication.getContext().getString(R.string.has_taken_a_screenshot)
    }
    /**
     * Screenshot notices get their content rewritten as in createGroupShotSystemMsg, and the
     * method returns false. Any other system message is handed to
     * MessageHelper.handleSystemMessage, and the method returns true.
     */
    fun createShotSystemMsg(item: ChatMessage): Boolean {
        if (item.operType == SystemPushStatus.shot.type) {
            val sender = if (item.isGroupChat()) {
                val member = DataSupport.where("userId=? and roomId=?", item.sender, item.roomid).findFirst(GroupMember::class.java)
                if (member != null) {
                    member.run {
                        if (!showName.isNullOrEmpty()) {
                            member.showName
                        } else {
                            item.sender
                        }
                    }
                } else {
                    item.sender
                }
            } else {
                val friend = FriendInfoDao.getFriendInfoNoDelFlag(item.sender)
                if (friend != null) {
                    friend.run {
                        if (!showname.isNullOrEmpty()) {
                            friend.showname
                        } else {
                            item.sender
                        }
                    }
                } else {
                    item.sender
                }
            }
            item.content = "\"" + sender + "\"" + MyApplication.getContext().getString(R.string.has_taken_a_screenshot)
            return false
        } else {
            MessageHelper.handleSystemMessage(item)
            return true
        }
    }
    fun createBlockOrDeleteSystemMsg(isBlock: Boolean, message: ChatMessage) {
        // Block and delete produce different tips and operTypes. Delete also stores the localized
        // friend-request button label as systemDescription, while block stores an empty one. The
        // same tips text is then posted as a toast event.
        val tips = if (isBlock) {
            "${MyApplication.getInstance().getString(R.string.the_message_is_successfully_sent)}"
        } else {
            "${MyApplication.getInstance().getString(R.string.has_enabled_friend_confirmation)}"
        }
        ChatHelper.createSystemMessage(message.roomid, null, tips,
                if (!isBlock) {
                    FriendStatus.delete.type
                } else {
                    FriendStatus.block.type
                }, null, message.receiver,
                message.isCryptoMessage == 1, if (!isBlock) MyApplication.getInstance().getString(R.string.btn_send_friend_request) else "").apply {
            SendHelper().notifyConversation(this, true)
            val event = MessageEvent("forwardActivity", "toastSendMessage")
            event.content = tips
            EventBus.getDefault().post(event)
        }
    }

    /**
     * Rewrites the incoming message itself: the user name is prepended to the localized text, and
     * the row is saved and pushed. With a null userName nothing happens.
     */
    fun createAutoPassFriendSystemMessage(chatMessage: ChatMessage) {
        val userName = chatMessage.userName
        if (userName != null) {
            chatMessage.content = userName + context.getString(R.string.receive_auto_pass_friend)
            chatMessage.save()
            SendHelper().notifyConversation(chatMessage)
        }
    }

    fun createAutoPassFriendSystemMessage(roomId: String?, receiver: String?, userName: String) {
        val context = MyApplication.getContext()
        // The user name is placed between two localized fragments without quotes. The notice is
        // persisted and then pushed.
        val tips = "${context.getString(R.string.sent_auto_pass_friend_1)}${userName}${context.getString(R.string.sent_auto_pass_friend_2)}"
        ChatHelper.createSystemMessage(roomId, null, tips, SystemPushStatus.autoPassFriend.type, null, receiver).apply {
            SendHelper().notifyConversation(this)
        }
    }

    /**
     * Scans from the end of the list toward the start and returns the first audio message that is
     * newer than message, unread and not sent by userInfo. For a newest-first list with timestamps
     * [30, 20, 10] and message at 10, the scan skips 10 and returns 20 if it qualifies. It returns
     * null when nothing qualifies.
     */
    fun getNextAudio(userInfo: UserInfo, message: ChatMessage, list: List<ChatMessage>): ChatMessage? {
        // 倒叙
        val listIterator: ListIterator<ChatMessage> = list.listIterator(list.size)
        while (listIterator.hasPrevious()) {
            val previousMessage = listIterator.previous()
            if (message.timestamp < previousMessage.timestamp &&
                    previousMessage.type == "audio" &&
                    !previousMessage.isRead &&
                    !(previousMessage.sender == userInfo.id)) {
                return previousMessage
            }
        }
        return null
    }

    fun getMyselfMemberInfo(members: List<GroupMember>, userInfo: UserInfo): GroupMember? {
        // The first member whose userId equals the user's id, or null when the user is not in the
        // list.
        return members.find { it.userId == userInfo.id }
    }

    fun filterRedundantMembers(
            memberIds: List<Long>?,
            members: List<MyMemberBean>,
            roomId: String
    ): List<MyMemberBean> {
        // For each id that matches a member, the member is added to the result in memberIds order
        // and its name, userId and avatar are upserted as a GroupMember row of this room. Ids with
        // no matching member are skipped, and a null id list returns an empty list.
        val redundantGroupMembers = arrayListOf<MyMemberBean>()
        memberIds?.forEach { memberId ->
            // 找到原成员
            val originalMember = members.find {
                it.userId == memberId.toString()
            }
            if (originalMember != null) {
                redundantGroupMembers.add(originalMember)
                val groupMember = GroupMember()
                groupMember.name = originalMember.name
                groupMember.userId = originalMember.userId
                groupMember.avatar = originalMember.avatar
                groupMember.roomId = roomId
                // saveOrUpdate：本地存在就更新，不存在就创建
                groupMember.saveOrUpdate("userId=? and roomId=?", groupMember.userId, roomId)
            }
        }
        return redundantGroupMembers
    }


    //是否群聊@自己
    fun findAtSelf(atList: List<User>?): Boolean {
        val id = AppSharePre.getId()
        // An entry matches when its userId is the current user's or parses to -1. Entries checked
        // before a match must hold numeric ids, because toLong throws on anything else. A null
        // list gives false.
        val atMe = atList?.find { u ->
            u.userId == id || u.userId.toLong() == -1L
        }
        return !(atMe == null)
    }

    //所有成员
    fun isAtIncludeMe(atList: List<User>?, userInfo: UserInfo): Boolean {
        // Same test as findAtSelf, done purely on strings, so non-numeric ids are compared rather
        // than parsed.
        return atList?.find {
            it.userId.toString() == "-1" || it.userId.toString() == userInfo.id
        } != null
    }

    //是否群解散
    fun createDissolved(message: ChatMessage?): ChatMessage? {
        // Replaces the content with the disbanded text and saves the row; a null message is
        // returned as null and nothing is written.
        message?.apply {
            content = context.getString(R.string.disbanded_by_the_owner)
            save()
        }
        return message
    }

    //是否群禁言
    fun createForbidSpeakMessage(message: ChatMessage) {
        // The toast event is posted before the notice goes to the chat screen, so both carry the
        // same tips text.
        val tips = MyApplication.getInstance().getString(R.string.Banned_tips)
        val systemMessage = ChatHelper.createSystemMessage(message.roomid, null, tips, FriendStatus.bannded.type,
                null, message.receiver, message.isCryptoMessage == 1)
        val event = MessageEvent("forwardActivity", "toastSendMessage")
        event.content = tips
        EventBus.getDefault().post(event)
        notifyConversation(systemMessage)
    }
    //是否群拉黑
    fun createGroupBandMessage(message: ChatMessage) {
        // Stores the banned-group tip with the incoming receiver and crypto flag, then pushes it
        // through the private notifyConversation.
        val tipsBand = context.getString(R.string.the_group_has_banned)
        val systemMessage = ChatHelper.createSystemMessage(message.roomid, null, tipsBand, SystemPushStatus.Band.type,
                null, message.receiver, message.isCryptoMessage == 1)
        notifyConversation(systemMessage)
    }
    //是否非白名单用户
    fun createNonWhiteUserMessage(message: ChatMessage) {
        // Same pattern as createGroupBandMessage, with the non-whitelist tip and operType.
        val tipsDelete = context.getString(R.string.tip_non_white_user)
        val systemMessage = ChatHelper.createSystemMessage(message.roomid, null, tipsDelete, SystemPushStatus.NonWhiteUser.type,
                null, message.receiver, message.isCryptoMessage == 1)
        notifyConversation(systemMessage)
    }

    fun getContentStr(name: String, members: List<MyMemberBean>, info: UserInfo?): String {
        // There are three wordings. If only the current user was invited, it reads "name invites
        // you". If the user is among several, the others are listed, so [me, A, B] names "A、B". If
        // the user is not included, every invitee is listed inside quotes.
        return if (isIncludeMe(members, info) && members.size == 1) {
            "\"$name\"" + MyApplication.getContext().getString(R.string.invite_you)
        } else if (isIncludeMe(members, info)) {
            "\"$name\"" + MyApplication.getContext().getString(R.string.invited_you_and) +
                    "${getOtherNamesStr(members, info)}" + MyApplication.getContext().getString(R.string.to_the_group_chat)
        } else {
            "\"$name\"" + MyApplication.getContext().getString(R.string.invited) +
                    "\"${getGroupStr(members)}\"" + MyApplication.getContext().getString(R.string.to_the_join_the_group)
        }
    }

    fun createLineBusyRtcMsg(initiateModel: List<OtherInitiateModel>, type: String) {
        // Records one missed-call message per model through the public createMessage. The type is
        // "rtc_video" when type is "video" and "rtc_audio" otherwise. Ids are stringified, and
        // models already stored are skipped because createMessage finds them.
        initiateModel.forEach {
            val id = it.id
            val roomId = it.roomId
            val sender = it.sender
            ChatHelper.createMessage(MyApplication.getInstance().getString(R.string.line_busy_call_received),
                    if (type == "video") {
                        "rtc_video"
                    } else {
                        "rtc_audio"
                    }, sender?.toString(), roomId?.toString(), id?.toString())
        }
    }

    /**
     * The room is the friend's crypto room when CryptoToggle reports the friend as encrypted,
     * otherwise the normal room. The sender field carries the current user's token, not the user
     * id, and the only receiver is the friend.
     */
    fun getRtcModelParam(type: String, friendInfo: FriendInfo): RtcModel {
        val receivers = ArrayList<String>()
        receivers.add(friendInfo.friend_id)
        val model = RtcModel()
        if (CryptoToggle.crypto(friendInfo.isEncrypted)) {
            model.roomId = friendInfo.cryptoRoomId
        } else {
            model.roomId = friendInfo.roomId
        }
        model.chatType = "single"
        model.type = type
        model.sender = AppSharePre.getPersonalInfo()?.token
        model.receivers = receivers
        model.chatType = "single"
        model.cmd = "call"
        return model
    }

    fun getDeleteMemberStr(userName: String, userId: String?, info: UserInfo?): String {
        // If the given userId is the current user's, the text reads "you removed name"; otherwise
        // the user is told that the named person removed them.
        return if (info?.id == userId) {
            MyApplication.getContext().getString(R.string.you_removed) + "\"" + userName + "\"" + MyApplication.getContext().getString(R.string.from_the_group_chat)
        } else {
            MyApplication.getContext().getString(R.string.you_where_group_chat_by) + "\"" + userName + "\"" + MyApplication.getContext().getString(R.string.remove_group)
        }
    }

    fun getUpdateNameStr(groupName: String, userName: String, senderId: String, userInfo: UserInfo): String {
        // The current user sees a "you" prefix; otherwise the changer's name is quoted. The new
        // group name is always quoted at the end.
        return if (userInfo.id == senderId) {
            MyApplication.getContext().getString(R.string.you) + MyApplication.getContext().getString(R.string.changed_the_group_name) + "\"" + groupName + "\""
        } else {
            "\"" + userName + "\"" + MyApplication.getContext().getString(R.string.changed_the_group_name) + "\"" + groupName + "\""
        }
    }

    fun transform(measureInfo: String): ArrayList<Int> {
        val jsary = JSONArray(measureInfo)
        val count = jsary.length()
        val measure = arrayListOf<Int>()
        for (i in 0 until count) {
            // Each value is scaled by 240, has 10 added and is truncated toward zero, so [0, 0.5,
            // 1] becomes [10, 130, 250]. Text that is not a JSON array of numbers throws a
            // JSONException.
            measure.add((jsary.getDouble(i) * 240 + 10.0).toInt())
        }
        return measure
    }
    fun isFilterFileCount(list: List<ChatMessage>): Int {
        // Counts the messages whose type is audio, file, image or video, as defined by
        // isFileMessage.
        return list.filter { isFileMessage(it) }.size
    }

    fun isFileMessage(chatMessage: ChatMessage): Boolean = with(chatMessage.type) { this == MessageType.AUDIO.type || this == MessageType.FILE.type || this == MessageType.IMAGE.type || this == MessageType.VIDEO.type }

    fun checkFileSizeLimit(path: String, isVideo: Boolean): Boolean {
        val file = File(path)
        // Returns true when the file is at or above the limit: 52428800 bytes (50 × 1024 × 1024)
        // for video and 10240000 bytes otherwise. A missing file has length 0 and so never exceeds
        // the limit.
        return if (isVideo) file.length() >= 52428800 else file.length() >= 10240000
    }

    fun checkFileDownload(
            message: ChatMessage,
            success: (ChatMessage) -> Unit,
            download: (String, Boolean) -> Unit,
            select: (ChatMessage) -> Unit,
            showTips: Boolean = true
    ) {
        // Works on the stored row, not the passed object, so download and send states are current.
        // The current user's own messages go straight to success.
        val msg = message.findFirstData()
        if (msg.sender == AppSharePre.getId()) {
            success.invoke(msg)
            return
        }
        val context = AppContextWrapper.getApplicationContext()
        when (msg.type) {
            MessageType.AUDIO.type -> {
                // Audio checks sendState, while file and video check downloadState. Outside state
                // 3, an existing local file goes to success; otherwise a download starts with
                // select as its completion callback. In state 3, only the progress text is
                // reported.
                if (msg.sendState != 3) {
                    if (!msg.local_path.isNullOrEmpty() && File(msg.local_path).exists()) {
                        success.invoke(msg)
                        return
                    }
                    DownloadFileJob(context).downloadAudio(msg) { select.invoke(it) }
                    download.invoke(AppContextWrapper.getApplicationContext().getString(R.string.file_downloading), showTips)
                    return
                }
                download.invoke(context.getString(R.string.file_downloading), showTips)
            }
            MessageType.FILE.type -> {
                if (msg.downloadState != 3) {
                    if (!msg.local_path.isNullOrEmpty() && File(msg.local_path).exists()) {
                        success.invoke(msg)
                        return
                    }
                    DownloadFileJob(context).downloadFileType(msg) { select.invoke(it) }
                    download.invoke(AppContextWrapper.getApplicationContext().getString(R.string.file_downloading), showTips)
                    return
                }
                download.invoke(context.getString(R.string.file_downloading), showTips)
            }
            MessageType.VIDEO.type -> {
                if (msg.downloadState != 3) {
                    if (!msg.local_path.isNullOrEmpty() && File(msg.local_path).exists()) {
                        success.invoke(msg)
                        return
                    }
                    DownloadFileJob(context).downloadVideo(msg) { select.invoke(it) }
                    download.invoke(AppContextWrapper.getApplicationContext().getString(R.string.video_is_downloading), showTips)
                    return
                }
                download.invoke(AppContextWrapper.getApplicationContext().getString(R.string.video_is_downloading), showTips)
            }
            MessageType.IMAGE.type -> {
                // Encrypted images follow the audio pattern on local_path and sendState. Plain
                // images check image_path and downloadState instead, and are marked isOriginal
                // before their download starts.
                if (msg.isCrypto) {
                    if (msg.sendState != 3) {
                        if (!msg.local_path.isNullOrEmpty() && File(msg.local_path).exists()) {
                            success.invoke(msg)
                            return
                        }
                        DownloadFileJob(AppContextWrapper.getApplicationContext()).downloadFile(msg) { select.invoke(it) }
                        download.invoke(context.getString(R.string.picture_downloading), showTips)
                        return
                    }
                    download.invoke(context.getString(R.string.picture_downloading), showTips)
                    return
                }
                if (msg.downloadState != 3) {
                    if (!msg.image_path.isNullOrEmpty() && File(msg.image_path).exists()) {
                        success.invoke(msg)
                        return
                    }
                    msg.isOriginal = true
                    DownloadFileJob(AppContextWrapper.getApplicationContext()).downloadImage(msg) { select.invoke(it) }
                    download.invoke(context.getString(R.string.picture_downloading), showTips)
                    return
                }
                download.invoke(context.getString(R.string.picture_downloading), showTips)
            }
            else -> success.invoke(msg)
        }
    }

    fun checkDecrypt(content: String?, item: ChatMessage): Boolean {
        // The unknown_message string is the result decrypt returns on failure. Seeing it here
        // means this message could not be read, so a resend request is built.
        if (content == AppContextWrapper.getApplicationContext().getString(R.string.unknown_message)) {
            val friendInfo = FriendInfoDao.getFriendInfoNoDelFlag(item.sender)
            val sendUtils = SendUtils(friendInfo)
            val map = HashMap<String, String>()
            val sessionCipher = createSessionCipher(item.sender)
            try {
                // The failed message's id is encrypted with a fresh session cipher for the sender.
                // The result is sent as a JSON map {messageId: ciphertext} inside an unsaved
                // system message with operType "resend" and cryptoType 3. An exception is only
                // logged, and true is still returned.
                val baseEncrypt = Base64.encodeBytes(SignalWrapper.encrypt(sessionCipher, item.messageId).serialize())
                Log.e("SendUtils", "encrypt::sender:" + item.sender + "::" + friendInfo?.friend_id + "::" + baseEncrypt)
                map[item.messageId] = baseEncrypt
                val message = createReadMessage(GsonHelper.toJson(map), friendInfo?.friend_id, item.roomid)
                message.measureInfo = baseEncrypt
                message.cryptoType = 3
                message.operType = "resend"
                sendUtils.sendMessageThree(MessageType.SYSTEM, message, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return true
        }
        return false
    }

    fun checkFileKeyDecrypt(item: ChatMessage): Boolean {
        val fileKey = item.fileKey
        // A key without a comma is taken as still Signal-encrypted and decrypted first; a key with
        // a comma is treated as the plain two-part AES key and kept. When decryption failed, a
        // resend is requested, true is returned and nothing is saved; otherwise the plain key is
        // stored with replaceSave.
        val decryptKey = if (fileKey != null && !fileKey.contains(",")) {
            decrypt(item, item.fileKey, false)
        } else {
            item.fileKey
        }
        if (checkDecrypt(decryptKey, item)) {
            return true
        }
        item.fileKey = decryptKey
        item.replaceSave()
        return false
    }

    fun sendMessages(list: List<WaitingMessage>?) {
        list?.forEach {
            // A backId of "1001" triggers MessageHelper.delayRefresh before the send check.
            if (it.backId == "1001") {
                MessageHelper.delayRefresh()
            }
            // The socket manager is fetched for every entry. While disconnected nothing is sent
            // and the entries stay stored. Content of 80000 characters or more is deleted without
            // being sent.
            val manager: WebSocketManager? = SocketHelper.getDefault()
            if (manager != null && manager.isConnect) {
                if (it.content.length < 80000) {
                    SocketHelper.send(it.content)
                } else {
                    it.delete()
                }
            }
        }
    }


    /**
     * Shows ChatMoreActionFragment under the tag "pickDialog", with itemListener receiving the
     * chosen position.
     */
    @SuppressLint("CheckResult")
    fun initPickDialog(manager: FragmentManager, itemListener: ChatHelper.OnItemPickListener) {
        val conversationSettingFragment = ChatMoreActionFragment(itemListener)
        conversationSettingFragment.show(manager, "pickDialog")
    }

    fun handleReSendMsg(item: ChatMessage) {
        // The content is the JSON map written by checkDecrypt. The last key iterated becomes
        // encryptMessageId, which for that one-entry map is the only key. An empty or unparsable
        // map stops here.
        val messageMap = item.content.toHashMap()
        if (messageMap.isNullOrEmpty()) return
        var encryptMessageId: String? = null
        messageMap.keys.forEach {
            encryptMessageId = it.toString()
        }
        // Decrypting measureInfo tests whether a session with the sender still works. If it fails,
        // keys are fetched first and reSend runs in onComplete, so the reply is sent only once a
        // session exists. For a group whose status is 1, nothing is done, and onFail is ignored.
        val encryptMessage = ChatHelper.decrypt(item, item.measureInfo, false)
        val unknownMessage = AppContextWrapper.getApplicationContext().getString(R.string.unknown_message)
        if (encryptMessage == unknownMessage) {
            if (item.isGroupChat()) {
                val groupInfo = GroupDao.getGroupInfo(item.roomid)
                if (groupInfo != null && groupInfo.status == 1) return
            }
            initPublicKey(item, object : CryptoHelper.initMemberKeyBack {
                override fun onFail(message: String) {
                }

                override fun onComplete() {
                    reSend(item, encryptMessageId)
                }
            })
        } else {
            reSend(item, encryptMessageId)
        }
    }

    /**
     * For a group, keys are requested only for the message's sender, whose id becomes a Long (0
     * when null). For a single chat, onComplete runs when beforeEndToEndChat returns a non-null
     * result. When neither a group nor a friend row exists, no callback ever fires.
     */
    fun initPublicKey(item: ChatMessage, callBack: CryptoHelper.initMemberKeyBack) {
        val groupInfo = GroupDao.getGroupInfo(item.roomid)
        val friendInfo = FriendInfoDao.getFriendInfoNoDelFlag(item.sender)
        /**
         * 向对方请求秘钥
         * */
        when {
            groupInfo != null -> {
                val msgSender = GroupMemberDao.getGroupMemberOnly(item.roomid, item.sender)
                val targets = arrayListOf<GroupMember>().apply {
                    msgSender?.apply {
                        add(msgSender)
                    }
                }
                if (targets.isNotEmpty() && msgSender != null) {
                    CryptoHelper.initMemberKeys(listOf(msgSender.userId?.toLong()
                            ?: 0L), targets, callBack)
                }
            }
            friendInfo != null -> {
                CryptoInterface.beforeEndToEndChat(friendInfo.friend_id)?.let { callBack.onComplete() }
            }
        }
    }

    private fun reSend(message: ChatMessage, encryptMessageId: String?) {
        // A group resend is limited to the requester by setting groupMembers to that one member.
        // For a single chat, a FriendInfo row must exist. Both !! reads, and the one on
        // encryptMessageId, throw when their value is missing. A stored message with that id is
        // sent again; a missing one is silently skipped.
        val groupInfo = GroupDao.getGroupInfo(message.roomid)
        val friendInfo = FriendInfoDao.getFriendInfoNoDelFlag(message.sender)
        val sendUtils = if (groupInfo != null) {
            val msgSender = GroupMemberDao.getGroupMemberOnly(message.roomid, message.sender)
            val groupMembers = arrayListOf<GroupMember>()
            groupMembers.add(msgSender!!)
            SendUtils(groupInfo).apply {
                this.groupMembers = groupMembers
            }
        } else {
            SendUtils(friendInfo!!)
        }
        /**
         * 补发没发出去的消息
         * */
        MessageDao.getMessage(encryptMessageId!!)?.let {
            sendUtils.reSendMessage(it)
        }
    }

    @Synchronized
    fun decrypt(message: ChatMessage, content: String, persistent: Boolean = true): String {
        //清除历史会话
        if (message.cryptoType == 3) {
            SessionUtil.deleteSession(message.sender)
        }
        MessageHelper.saveIdentityKey(message)
        val sessionCipher = createSessionCipher(message.sender)
        return try {
            SignalWrapper.decrypt(sessionCipher, content, message.cryptoType)
        } catch (e: Exception) {
            e.printStackTrace()
            AppContextWrapper.getApplicationContext().getString(R.string.unknown_message)
        }
    }

    /**
     * A favorite with no fileKey returns the input file unchanged. A key of the form "a,b" is
     * split into an AES key pair to decrypt the file's bytes. A key without a comma leaves the
     * decrypted bytes null. Any exception, including a rejected file name, returns null.
     */
    fun decrypt(message: FavoriteRecord, file: File, isFrame: Boolean = false): File? {
        try {
            val fileKey = message.fileKey
            if (fileKey.isNullOrEmpty()) {
                return file
            }
            val keys = fileKey.split(",")
            val reference: ByteArray? = if (keys.size > 1) {
                CryptoUtils.decrypt(CryptoUtils.readFile(file), AesFileModel(keys[0], keys[1]))
            } else {
                null
            }
            // Output paths depend on the type. Images get ".gif" or ".jpeg" appended to the
            // encrypted file's name in the image folder, and locations get ".jpeg". Files and
            // audio keep their original fileName inside their folders, checked by childPath. Video
            // gets "_frame.jpeg" when isFrame is set and ".mp4" otherwise. Other types produce
            // null.
            val decryptedFile = when (message.type) {
                MessageType.IMAGE.type -> {
                    if (MediaFileUtil.isImageGifFileType(message.fileName)) {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getImageFileDir().absolutePath + File.separator + file.name + ".gif"))
                    } else {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getImageFileDir().absolutePath + File.separator + file.name + ".jpeg"))
                    }
                }
                MessageType.FILE.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(childPath(FolderUtil.getDocumentFileDir(), message.fileName)))
                MessageType.AUDIO.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(childPath(FolderUtil.getAudioFileDir(), message.fileName)))
                MessageType.LOCATION.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(File(FolderUtil.getImageFileDir(), file.name + ".jpeg").absolutePath))
                MessageType.VIDEO.type -> {
                    //播放视频的时候解密
                    if (isFrame) {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(File(FolderUtil.getImageFileDir(), file.name + "_frame.jpeg").absolutePath))
                    } else {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getVideoFileDir().absolutePath + File.separator + file.name + ".mp4"))
                    }
                }
                else -> null
            }
            // The encrypted source is deleted only when the output exists at a different path, so
            // a failed write or an in-place write keeps the original file.
            if (decryptedFile != null && decryptedFile.exists() && decryptedFile.absolutePath != file.absolutePath) {
                file.delete()
            }
            return decryptedFile
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Group messages, and messages that carry a fileKey, use the AES key from the stored row. A
     * key without a comma is Signal-decrypted and written back to both the in-memory message and
     * the row, so the next call takes the comma path directly. Other messages are decrypted whole
     * through the Signal session, and only that path saves the identity key.
     */
    fun decrypt(message: ChatMessage, file: File, isFrame: Boolean = false): File? {
        val sessionCipher = createSessionCipher(message.sender)
        // 群聊或带有fileKey的消息使用AES密钥解密，否则使用会话解密
        val useFileKey = message.isGroupChat() || !message.fileKey.isNullOrEmpty()
        if (!useFileKey) {
            MessageHelper.saveIdentityKey(message)
        }
        try {
            val reference: ByteArray? = if (useFileKey) {
                // The row must exist: a null result makes the fileKey read throw, which the catch
                // turns into a null return.
                val find = DataSupport.where("messageId=?", message.messageId).findFirst(ChatMessage::class.java)
                val fileKey = if (!find.fileKey.contains(",")) {
                    SignalWrapper.decrypt(sessionCipher, find.fileKey, find.cryptoType)
                } else {
                    find.fileKey
                }
                message.fileKey = fileKey
                find.fileKey = fileKey
                find.replaceSave()
                val keys = fileKey.split(",")
                if (keys.size > 1) {
                    CryptoUtils.decrypt(CryptoUtils.readFile(file), AesFileModel(keys[0], keys[1]))
                } else {
                    null
                }
            } else {
                SignalWrapper.decryptFile(sessionCipher, file, message.cryptoType)
            }
            val decryptedFile = when (message.type) {
                MessageType.IMAGE.type -> {
                    if (MediaFileUtil.isImageGifFileType(message.fileName)) {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getImageFileDir().absolutePath + File.separator + file.name + ".gif"))
                    } else {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getImageFileDir().absolutePath + File.separator + file.name + ".jpeg"))
                    }
                }
                MessageType.FILE.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(childPath(FolderUtil.getDocumentFileDir(), message.fileName)))
                MessageType.AUDIO.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(childPath(FolderUtil.getAudioFileDir(), message.fileName)))
                MessageType.LOCATION.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(File(FolderUtil.getImageFileDir(), file.name + ".jpeg").absolutePath))
                MessageType.VIDEO.type -> {
                    //播放视频的时候解密
                    if (isFrame) {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(File(FolderUtil.getImageFileDir(), file.name + "_frame.jpeg").absolutePath))
                    } else {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getVideoFileDir().absolutePath + File.separator + file.name + ".mp4"))
                    }
                }
                else -> null
            }
            if (decryptedFile != null && decryptedFile.exists() && decryptedFile.absolutePath != file.absolutePath) {
                file.delete()
            }
            return decryptedFile
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Collection copy of the ChatMessage file decrypt. The key is read from, and written back to,
     * the ChatMessage table row with the same messageId, not a collection row. Output naming and
     * deletion of the source follow the same rules.
     */
    fun decrypt(message: ChatCollectionMessage, file: File, isFrame: Boolean = false): File? {
        val sessionCipher = createSessionCipher(message.sender)
        // 群聊或带有fileKey的消息使用AES密钥解密，否则使用会话解密
        val useFileKey = message.isGroupChat() || !message.fileKey.isNullOrEmpty()
        if (!useFileKey) {
            MessageHelper.saveIdentityKey(message)
        }
        try {
            val reference: ByteArray? = if (useFileKey) {
                val find = DataSupport.where("messageId=?", message.messageId).findFirst(ChatMessage::class.java)
                val fileKey = if (!find.fileKey.contains(",")) {
                    SignalWrapper.decrypt(sessionCipher, find.fileKey, find.cryptoType)
                } else {
                    find.fileKey
                }
                message.fileKey = fileKey
                find.fileKey = fileKey
                find.replaceSave()
                val keys = fileKey.split(",")
                if (keys.size > 1) {
                    CryptoUtils.decrypt(CryptoUtils.readFile(file), AesFileModel(keys[0], keys[1]))
                } else {
                    null
                }
            } else {
                SignalWrapper.decryptFile(sessionCipher, file, message.cryptoType)
            }
            val decryptedFile = when (message.type) {
                MessageType.IMAGE.type -> {
                    if (MediaFileUtil.isImageGifFileType(message.fileName)) {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getImageFileDir().absolutePath + File.separator + file.name + ".gif"))
                    } else {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getImageFileDir().absolutePath + File.separator + file.name + ".jpeg"))
                    }
                }
                MessageType.FILE.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(childPath(FolderUtil.getDocumentFileDir(), message.fileName)))
                MessageType.AUDIO.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(childPath(FolderUtil.getAudioFileDir(), message.fileName)))
                MessageType.LOCATION.type -> FileUtils.writeFile(reference, CompatUtil.getFilePath(File(FolderUtil.getImageFileDir(), file.name + ".jpeg").absolutePath))
                MessageType.VIDEO.type -> {
                    //播放视频的时候解密
                    if (isFrame) {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(File(FolderUtil.getImageFileDir(), file.name + "_frame.jpeg").absolutePath))
                    } else {
                        FileUtils.writeFile(reference, CompatUtil.getFilePath(FolderUtil.getVideoFileDir().absolutePath + File.separator + file.name + ".mp4"))
                    }
                }
                else -> null
            }
            if (decryptedFile != null && decryptedFile.exists() && decryptedFile.absolutePath != file.absolutePath) {
                file.delete()
            }
            return decryptedFile
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Joins name onto dir and rejects any result whose canonical path leaves dir. With dir /d,
     * "a.txt" passes as /d/a.txt, while "../a.txt" resolves to /a.txt and throws
     * IllegalArgumentException. A null name becomes the literal file name "null".
     */
    private fun childPath(dir: File, name: String?): String {
        val path = dir.absolutePath + File.separator + name
        if (!File(path).canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return path
    }

    /**
     * Every sender maps to device id 1 in the application's shared SignalProtocolStore, so every
     * call for the same sender works on the same stored session.
     */
    fun createSessionCipher(sender: String): SessionCipher {
        val myStore: SignalProtocolStore = MyApplication.getInstants().myStore
        val sessionProtocolAddress = SignalProtocolAddress(sender, 1)
        return SignalWrapper.createSessionCipher(myStore, sessionProtocolAddress)
    }
}
