/*
 * Builds the app's fixed local records (official team, file assistant, official account and
 * temporary chat box) under reserved room ids, and gives predicates that sort room ids into those
 * special kinds. init runs the file assistant, official account, normal local record and temp-box
 * generators in that order; generateOfficial is called separately with an isInit flag. The file
 * assistant, official account and temp-box generators look up the DAO first and save only when
 * nothing is found, and two of them then post a conversation refresh through EventBusUtils. Room
 * setting work runs inside doAsync and uses the "is_set_room_setting" preference as a done flag.
 */
package com.evnovik.im.common.utils

import android.content.Context
import android.util.Log
import com.evnovik.im.common.R
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.database.dao.TmpConversationDao
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.SystemPushStatus
import java.util.UUID

object GenerateRecordUtils {

    //官方账号id
    const val OFFICIAL_ROOM_ID = "100001"

    //文件助手id
    const val FILE_ASSISTANT_ROOM_ID = "100008"

    //系统通知id
    const val SYSTEM_NOTIFICATION_ROOM_ID = "100009"

    //官方账号通知 id
    const val OFFICIAL_ACCOUNT_ID = "100011"

    //诈骗盒子房间固定id
    const val FRAUD_BOX_ROOM_ID = "110110"

    //临时聊天盒子id
    const val TMP_CHAT_BOX_ROOM_ID = "100010"

    //生成官方会话
    fun generateOfficial(isInit: Boolean) {
        // Nothing happens unless the conversation is missing and isInit is true, so repeated or
        // non-init calls never make a second welcome record.
        val mConversation = ConversationDao.getConversation(OFFICIAL_ROOM_ID)
        if (mConversation == null && isInit) {
            val conversation = Conversation().apply {
                name =
                    AppContextWrapper.applicationContext.getString(R.string.official_team)
                chatType = ConversationType.SINGLE_CHAT.value
                roomId = OFFICIAL_ROOM_ID
                content = AppContextWrapper.applicationContext.getString(
                    R.string.official_conversation
                )
                timestamp = System.currentTimeMillis()
            }
            conversation.replaceSave()
            // Also stores a welcome message whose sender is the room id, so the new conversation
            // has a first message.
            generateOfficialConversation(OFFICIAL_ROOM_ID)
        }
    }

    //创建文件助手
    private fun generateFileAssistant() {
        val friendInfo = FriendInfoDao.getFriend(FILE_ASSISTANT_ROOM_ID)
        // The conversation is only checked when the friend record is missing; if the friend
        // already exists, no conversation is created here.
        if (friendInfo == null) {
            val mBuddy = FriendInfo()
            mBuddy.name = AppContextWrapper.applicationContext
                .getString(R.string.mine_computer)
            mBuddy.showname = AppContextWrapper.applicationContext
                .getString(R.string.mine_computer)
            mBuddy.friend_id = FILE_ASSISTANT_ROOM_ID
            mBuddy.roomId = FILE_ASSISTANT_ROOM_ID
            mBuddy.openEndToEndEncrypt = false
            mBuddy.replaceSave()
            val mConversation = ConversationDao.getConversation(FILE_ASSISTANT_ROOM_ID)
            if (mConversation == null) {
                val conversation = Conversation().apply {
                    // chatType uses the fileHelper push type, the same value getRoomId maps back
                    // to this room id.
                    chatType = SystemPushStatus.fileHelper.type
                    roomId = FILE_ASSISTANT_ROOM_ID
                    content = ""
                    timestamp = System.currentTimeMillis()
                }
                conversation.replaceSave()
                // Lets listeners reload the conversation list after the insert.
                EventBusUtils.updateConversation()
            }
        }
    }

    /**
     * 生成临时聊天盒子会话
     */
    fun generateTmpChatBox() {
        Log.e("创建临时消息盒子", "创建临时消息盒子")
        val tmpChatBoxConversation = ConversationDao.getConversation(TMP_CHAT_BOX_ROOM_ID)
        //未读临时消息会话记录
        val unReadTmpConversation = TmpConversationDao.getUnReadConversation()
        if (tmpChatBoxConversation == null) {
            val mConversation = Conversation().apply {
                chatType = ConversationType.TMP_CHAT_BOX.value
                roomId = TMP_CHAT_BOX_ROOM_ID
                content = ""
                timestamp = System.currentTimeMillis()
            }
            // The preview content and timestamp come from the first unread entry, while
            // onlineMessage and msgNum are summed over all entries; unread counts of 2 and 3 give
            // msgNum 5.
            if (unReadTmpConversation != null && unReadTmpConversation.isNotEmpty()) {
                mConversation.content = unReadTmpConversation[0].content
                mConversation.timestamp = unReadTmpConversation[0].timestamp
                for (i in unReadTmpConversation.indices) {
                    mConversation.onlineMessage += unReadTmpConversation[i].onlineMessage
                    mConversation.msgNum += unReadTmpConversation[i].msgNum
                }
            }
            mConversation.replaceSave()
            EventBusUtils.updateConversation()
        }
    }

    /**
     * 创建官方欢迎消息
     */
    fun generateOfficialConversation(roomId: String) {
        // One UUID serves as both backId and messageId.
        val backId = UUID.randomUUID().toString()
        val mMessage =
            ChatMessage().apply {
                sender = roomId
                receiver = AppSharePre.getId()
                this.backId = backId
                this.messageId = backId
                timestamp = System.currentTimeMillis()
                this.roomid = roomId
                content = AppContextWrapper.applicationContext.getString(R.string.official_conversation)
                type = MessageType.TEXT.type
                sendState = 0
            }
        mMessage.save()
    }

    private fun generateNormalLocalRecord() {
        CryptoSettingDao.generateNormalLocalRecord()
    }

    /**
     * The id predicates below use a constant-first equality check, so a null roomId returns false.
     */
    fun isSystemOfficial(roomId: String?): Boolean {
        return OFFICIAL_ROOM_ID == roomId
    }

    fun isFileAssistant(roomId: String?): Boolean {
        return FILE_ASSISTANT_ROOM_ID == roomId
    }

    fun isOfficialAccountNotification(roomId: String?): Boolean {
        return OFFICIAL_ACCOUNT_ID == roomId
    }

    fun isSystemNotification(roomId: String?): Boolean {
        return SYSTEM_NOTIFICATION_ROOM_ID == roomId
    }

    /**
     * True for five reserved ids: file assistant, system notification, official team, temp chat
     * box and official account; FRAUD_BOX_ROOM_ID is not included.
     */
    fun isOtherType(roomId: String?): Boolean {
        return (isFileAssistant(roomId)
                || isSystemNotification(roomId)
                || isSystemOfficial(roomId)
                || isTmpChatBox(roomId)
                || isOfficialAccountNotification(roomId))
    }

    fun isTmp(roomId: String?): Boolean {
        return isTmpChatBox(roomId)
    }

    fun isTmpChatBox(roomId: String?): Boolean {
        return roomId == TMP_CHAT_BOX_ROOM_ID
    }

    /**
     * Covers only the three broadcast-style ids; the file assistant and temp box are left out.
     */
    fun isNotNeedFriend(roomId: String?): Boolean {
        return (isSystemOfficial(roomId)
                || isSystemNotification(roomId)
                || isOfficialAccountNotification(roomId))
    }

    /**
     * Unlike isNotNeedFriend, a null roomId also counts as having no input layout.
     */
    fun isNotInputLayout(roomId: String?): Boolean {
        return (isSystemOfficial(roomId)
                || isSystemNotification(roomId)
                || isOfficialAccountNotification(roomId) || roomId == null)
    }

    /**
     * A matching push type wins over roomId: a fileHelper type gives "100008" whatever roomId is.
     * With no type match, a null roomId becomes an empty string and any other roomId is returned
     * as it is.
     */
    fun getRoomId(roomId: String?, type: String?): String? {
        var mRoomId = roomId
        if (type == SystemPushStatus.systemInform.type) {
            mRoomId = SYSTEM_NOTIFICATION_ROOM_ID
        } else if (type == SystemPushStatus.fileHelper.type) {
            mRoomId = FILE_ASSISTANT_ROOM_ID
        } else if (type == SystemPushStatus.serviceNumber.type) {
            mRoomId = OFFICIAL_ACCOUNT_ID
        } else if (mRoomId == null) {
            mRoomId = ""
        }
        return mRoomId
    }

    fun generateRoomSettingRecord(context: Context, finish: () -> Unit) {
        // Runs in the background; finish is called only the first time, while the flag is still
        // false, so later calls never call it.
        doAsync {
            if (!SharedPreferencesHelper.getBoolean(context, "is_set_room_setting", false)) {
                RoomSettingHelper.initRoomSetting()
                SharedPreferencesHelper.putBoolean(context, "is_set_room_setting", true)
                finish()
            }
        }
    }

    fun generateRoomSettingInit(
        context: Context,
        records: List<RoomSettingRecords>,
        finish: () -> Unit
    ) {
        doAsync {
            // Always saves the records and updates conversations, then sets the same flag, so a
            // later generateRoomSettingRecord skips initRoomSetting.
            RoomSettingHelper.saveAllRecords(records)
            ConversationDao.updateConversation(records)
            SharedPreferencesHelper.putBoolean(context, "is_set_room_setting", true)
            finish()
        }
    }

    fun generateThousands(context: Context) {
        GroupInterface.generateThousands({
            // Stores true only when status is exactly false; a true or null status stores false.
            // The failure callback does nothing.
            SharedPreferencesHelper.putBoolean(context, "isThousands", it.status == false)
        }, {
        })

    }

    /**
     * 生成本地固定会话及记录
     */
    fun init() {
        // Order of local setup: friend and conversation records for the file assistant and
        // official account first, then the crypto default record, then the temp chat box.
        generateFileAssistant()
        generateOfficialAccount()
        generateNormalLocalRecord()
        generateTmpChatBox()

    }

    fun generateOfficialAccount() {
        // Same pattern as generateFileAssistant: an existing friend record skips the conversation
        // check, and a new conversation uses the serviceNumber push type as chatType.
        val friendInfo = FriendInfoDao.getFriend(OFFICIAL_ACCOUNT_ID)
        if (friendInfo == null) {
            val mBuddy = FriendInfo()
            mBuddy.name = AppContextWrapper.applicationContext.getString(R.string.official_account)
            mBuddy.showname = AppContextWrapper.applicationContext.getString(R.string.official_account)
            mBuddy.friend_id = OFFICIAL_ACCOUNT_ID
            mBuddy.roomId = OFFICIAL_ACCOUNT_ID
            mBuddy.openEndToEndEncrypt = false
            mBuddy.replaceSave()
            val mConversation =
                ConversationDao.getConversation(OFFICIAL_ACCOUNT_ID)
            if (mConversation == null) {
                val conversation = Conversation().apply {
                    chatType = SystemPushStatus.serviceNumber.type
                    roomId = OFFICIAL_ACCOUNT_ID
                    content = ""
                    timestamp = System.currentTimeMillis()
                }
                conversation.replaceSave()
                EventBusUtils.updateConversation()
            }
        }
    }
}
