/*
 * Checks ConversationDao and TmpConversationDao queries together with RoomSettingHelper, which
 * holds each room's pin, mute and disappearing-message settings. Each test saves conversations on
 * a fresh database, applies room settings or friend changes, and reads the lists back. Pin and
 * mute reach the conversation rows only once initRoomSetting or updateConversation copies them
 * across, so those calls must come before the lists are read.
 */
package com.evnovik.im.core.database.dao

import com.evnovik.im.AppTestRunner
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.database.TmpConversation
import com.evnovik.im.core.model.ConversationType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The conversation list: its order, pinning and muting from the room settings, hiding, forward targets, unread rows. */
@RunWith(AppTestRunner::class)
class ConversationDaoTest {

    @Before
    fun setUp() = freshDatabase()

    /**
     * Saves a conversation row; by default it is a single chat and not encrypted.
     */
    private fun conversation(roomId: String, timestamp: Long, type: ConversationType = ConversationType.SINGLE_CHAT,
                             encrypted: Boolean = false) = Conversation().apply {
        this.roomId = roomId
        chatType = type.value
        this.timestamp = timestamp
        isEncrypted = encrypted
        replaceSave()
    }

    @Test
    fun pinnedRoomsComeFirstThenTheNewest() {
        conversation("old", 1000L)
        conversation("new", 3000L)
        conversation("middle", 2000L)
        RoomSettingHelper.saveAllRecords(listOf(RoomSettingRecords().apply { roomId = "old"; topFlag = "true"; shieldFlag = "true" }))
        // initRoomSetting copies the stored settings onto the conversations, which makes old
        // pinned and muted.
        RoomSettingHelper.initRoomSetting()
        assertEquals(listOf("old", "new", "middle"), ConversationDao.getConversations().map { it.roomId })
        val old = ConversationDao.getConversation("old")!!
        // The settings record holds shieldFlag "true", but the conversation row reads "2".
        assertEquals("2", old.shieldFlag)
        // Unpinning through the settings screen keeps the disappearing-message time of the room.
        RoomSettingHelper.saveDisappearingMessage("old", 30)
        // saveRecord returns old's merged record, and updateConversation writes its flags to the
        // row. The disappearing time saved just before survives, and the unpinned old falls back
        // to its place by timestamp, which is last.
        val record = RoomSettingHelper.saveRecord("old", RoomSettingRecords().apply { topFlag = "false"; shieldFlag = "false" })
        ConversationDao.updateConversation(record)
        assertEquals(30, RoomSettingHelper.getRoomSetting("old")!!.disappearingMessage)
        assertEquals(listOf("new", "middle", "old"), ConversationDao.getConversations().map { it.roomId })
    }

    @Test
    fun blacklistingAFriendHidesBothOfItsChats() {
        val friend = FriendInfo().apply { friend_id = "u1"; roomId = "plain"; cryptoRoomId = "secret"; replaceSave() }
        conversation("plain", 1000L)
        conversation("secret", 2000L, encrypted = true)
        // Only the encrypted row is listed, and its friendInfo is found through the friend's
        // cryptoRoomId.
        assertEquals(listOf("secret"), ConversationDao.getConversationsToEncrypted().map { it.roomId })
        assertEquals("u1", ConversationDao.getConversation("secret")!!.friendInfo.friend_id)
        friend.blacklistFlag = "true"
        // Blacklisting sets hidden to "1" on both of the friend's rooms; clearing the blacklist
        // shows the encrypted room again.
        ConversationDao.updateConversationBlack(friend)
        assertEquals("1", ConversationDao.getConversation("plain")!!.hidden)
        assertTrue(ConversationDao.getConversationsToEncrypted().isEmpty())
        friend.blacklistFlag = "false"
        ConversationDao.updateConversationBlack(friend)
        assertEquals(listOf("secret"), ConversationDao.getConversationsToEncrypted().map { it.roomId })
    }

    @Test
    fun forwardTargetsLeaveOutNoticesTheBoxAndTheOfficialRoom() {
        conversation("friend", 1000L)
        conversation("secret", 2000L, encrypted = true)
        conversation("group", 3000L, ConversationType.GROUP_CHAT)
        conversation("notices", 4000L, ConversationType.SYSTEM_NOTIFICATION)
        conversation("box", 5000L, ConversationType.TMP_CHAT_BOX)
        conversation("100001", 6000L, ConversationType.OFFICIAL_ACCOUNT)
        // Targets come newest first and never include the system notices, the box or the official
        // room 100001. (true, true) keeps only the encrypted room, and (false, true) drops it.
        assertEquals(listOf("group", "secret", "friend"), ConversationDao.getConversationsToForward(false, false).map { it.roomId })
        assertEquals(listOf("secret"), ConversationDao.getConversationsToForward(true, true).map { it.roomId })
        assertEquals(listOf("group", "friend"), ConversationDao.getConversationsToForward(false, true).map { it.roomId })
        assertTrue(ConversationDao.isGroupChat("group"))
    }

    @Test
    fun unreadRoomsBesideTheOpenChatLeaveOutMutedOnes() {
        fun unread(roomId: String, msgNum: Int, online: Int) = conversation(roomId, 1000L).apply {
            this.msgNum = msgNum; onlineMessage = online; replaceSave()
        }
        // A room counts when msgNum or onlineMessage is above zero. read has neither, open is the
        // chat on screen, and muted has shieldFlag "true", so only both and offline remain.
        unread("both", 2, 1); unread("read", 0, 0); unread("offline", 0, 3); unread("open", 5, 0); unread("muted", 4, 0)
        RoomSettingHelper.saveRecord("muted", RoomSettingRecords().apply { topFlag = "false"; shieldFlag = "true" })
        assertEquals(setOf("both", "offline"), ConversationDao.getUnReadConversations("open").map { it.roomId }.toSet())
    }

    @Test
    fun strangersWithUnreadMessagesAreTheUnreadBoxRows() {
        TmpConversation().apply { roomId = "quiet"; timestamp = 1000L; replaceSave() }
        TmpConversation().apply { roomId = "new"; timestamp = 2000L; msgNum = 2; replaceSave() }
        TmpConversation().apply { roomId = "online"; timestamp = 3000L; onlineMessage = 1; replaceSave() }
        // Box rows with a message count or online count come newest first; quiet has neither and
        // is left out.
        assertEquals(listOf("online", "new"), TmpConversationDao.getUnReadConversation().map { it.roomId })
        // Opening a chat clears its count.
        TmpConversationDao.getConversation("new").apply { msgNum = 0; replaceSave() }
        assertEquals(listOf("online"), TmpConversationDao.getUnReadConversation().map { it.roomId })
    }
}
