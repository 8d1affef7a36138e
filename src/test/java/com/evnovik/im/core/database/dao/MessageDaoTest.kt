/*
 * Defines the freshDatabase and message helpers that the DAO tests in this package share. It also
 * checks MessageDao paging, replacement, deletion, read state, burning, expiry, group history and
 * favorites. freshDatabase switches LitePal to a new, randomly named database, so each test starts
 * empty. message saves a ChatMessage whose backId is "back-" plus its id, and the read-receipt
 * test finds messages by that back id.
 */
package com.evnovik.im.core.database.dao

import com.evnovik.im.AppTestRunner
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.RoomMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** Each test works on a database of its own, as the app does per signed-in user. */
fun freshDatabase() {
    LitePal.initialize(RuntimeEnvironment.getApplication())
    // use sends every later LitePal call to the named database, which fromDefault configures like
    // the default one.
    LitePal.use(LitePalDB.fromDefault("user" + UUID.randomUUID()))
}

fun message(roomId: String, id: String, timestamp: Long, sender: String = "friend", type: String = MessageType.TEXT.type) =
    ChatMessage().apply {
        messageId = id
        backId = "back-$id"
        roomid = roomId
        this.sender = sender
        this.type = type
        content = "text $id"
        this.timestamp = timestamp
        replaceSave()
    }

/** The messages of a chat as the chat screens load, page, delete, read and burn them. */
@RunWith(AppTestRunner::class)
class MessageDaoTest {

    @Before
    fun setUp() = freshDatabase()

    @Test
    fun chatPagesRunNewestFirstAndStayInTheirRoom() {
        // Saves 25 messages at 1001 to 1025 ms. The page of 20 at offset 0 is m25 down to m6,
        // offset 20 gives the last five, and room2's message never appears.
        for (i in 1..25) message("room1", "m$i", 1000L + i)
        message("room2", "other", 5000L)
        val first = MessageDao.getChatMessage("room1", 20, 0)
        assertEquals((25 downTo 6).map { "m$it" }, first.map { it.messageId })
        assertEquals((5 downTo 1).map { "m$it" }, MessageDao.getChatMessage("room1", 20, 20).map { it.messageId })
        // Paging back by time continues below the oldest message shown, without repeating it.
        val older = MessageDao.getHistoryMessageFromChatLimit("room1", first.last().timestamp)
        assertEquals((5 downTo 1).map { "m$it" }, older.map { it.messageId })
        assertEquals("m25", MessageDao.getLastMessage("room1")!!.messageId)
        assertEquals("m1", MessageDao.getFirstMessageFromHistory("room1")!!.messageId)
    }

    @Test
    fun savingAMessageAgainReplacesItsRow() {
        message("room1", "m1", 1000L)
        val stored = MessageDao.getMessage("m1")!!
        stored.content = "edited"
        stored.sendState = 2
        stored.replaceSave()
        // The server's id arrives for a saved message: the same row gets it.
        stored.messageId = "server-1"
        stored.replaceSave()
        // As a result room1 holds one row, the old id finds nothing, and getOrMessage with the new
        // id and the back id returns the edited content.
        assertEquals(1, MessageDao.getMessageList("room1").size)
        assertNull(MessageDao.getMessage("m1"))
        assertEquals("edited", MessageDao.getOrMessage("server-1", "back-m1")!!.content)
        // A copy for another room (a forward) is a row of its own.
        val copy = stored.clone()
        copy.roomid = "room2"
        copy.messageId = "fwd-1"
        copy.replaceSave()
        assertEquals(1, MessageDao.getMessageList("room1").size)
        assertEquals(1, MessageDao.getMessageList("room2").size)
    }

    @Test
    fun deletedConversationHidesItsMessagesAndClearingRemovesThem() {
        message("room1", "m1", 1000L)
        message("room1", "m2", 2000L)
        Conversation().apply { roomId = "room1"; chatType = "single"; replaceSave() }
        // Deleting the conversation hides its messages from getLastMessage and from pages, but the
        // rows stay until clearMessage removes them.
        ConversationDao.deleteConversation(listOf(ConversationDao.getConversation("room1")!!))
        assertNull(ConversationDao.getConversation("room1"))
        assertNull(MessageDao.getLastMessage("room1"))
        assertTrue(MessageDao.getChatMessage("room1", 20, 0).isEmpty())
        assertEquals(2, MessageDao.getMessageList("room1").size)
        MessageDao.clearMessage("room1")
        assertTrue(MessageDao.getMessageList("room1").isEmpty())
    }

    @Test
    fun unreadMessagesAreTheOthersNotYetRead() {
        message("room1", "mine", 1000L, sender = "me")
        message("room1", "m1", 2000L)
        message("room1", "m2", 3000L)
        // Unread means messages in the room not sent by "me" whose fr is false, oldest first;
        // setting fr to true marks them read.
        assertEquals(listOf("m1", "m2"), MessageDao.getReadMessage("room1", "me").map { it.messageId })
        MessageDao.getReadMessage("room1", "me").forEach { it.fr = true; it.replaceSave() }
        assertTrue(MessageDao.getReadMessage("room1", "me").isEmpty())
        assertTrue(MessageDao.getFrMessage("m1"))
    }

    @Test
    fun readReceiptBurnsMessagesSetToBurnAndMarksTheOthersRead() {
        message("room1", "keep", 1000L, sender = "me")
        message("room1", "burn", 2000L, sender = "me").apply { ft = 2; replaceSave() }
        var received: RoomMessages? = null
        var burntIn: String? = null
        // The receipt is a JSON array of back ids, and unknown ids are skipped. Messages with ft 2
        // are deleted and their room id goes to the second callback, while the others get fr true.
        // The first callback receives both known messages in array order.
        MessageDao.handleReadMessage("[\"back-keep\",\"back-burn\",\"back-unknown\"]", { received = it }, { burntIn = it })
        assertEquals("room1", burntIn)
        assertEquals(listOf("keep", "burn"), received!!.list.map { it.messageId })
        assertTrue(MessageDao.getFrMessage("keep"))
        assertNull(MessageDao.getFirstMessage("back-burn"))
    }

    @Test
    fun expiredMessagesAreFoundAndLeftOutOfPages() {
        val now = System.currentTimeMillis()
        // expired started 10 s ago with a 5 s lifetime, and running has 60 s from now. Only
        // expired is reported, and pages leave it out, showing plain then running, newest first.
        message("room1", "expired", 1000L).apply { fr = true; fd = 5000; expiresStart = now - 10000; replaceSave() }
        message("room1", "running", 2000L).apply { fr = true; fd = 60000; expiresStart = now; replaceSave() }
        message("room1", "plain", 3000L)
        assertEquals(listOf("expired"), MessageDao.getExpiresMessages("room1").map { it.messageId })
        assertEquals(listOf("plain", "running"), MessageDao.getChatMessage("room1", 20, 0).map { it.messageId })
    }

    @Test
    fun groupHistoryStopsAtTheTimeItWasCleared() {
        val group = GroupInfo().apply { roomId = "group1"; mesDeleteTime = 2500L }
        for (i in 1..3) message("group1", "g$i", i * 1000L)
        // With mesDeleteTime 2500, only g3 at 3000 is newer; with no time given, all three come
        // back newest first.
        assertEquals(listOf("g3"), MessageDao.getHistoryGroupMessage(group, group.mesDeleteTime).map { it.messageId })
        assertEquals(listOf("g3", "g2", "g1"), MessageDao.getHistoryGroupMessage(group).map { it.messageId })
    }

    @Test
    fun favoritesOfAKindComeNewestFirst() {
        fun favorite(id: String, type: String, time: Long) = FavoriteRecord().apply {
            messageId = id; this.type = type; favoriteTimestamp = time; replaceSave()
        }
        favorite("image", MessageType.IMAGE.type, 1000L)
        favorite("video", MessageType.VIDEO.type, 2000L)
        favorite("text", MessageType.TEXT.type, 3000L)
        // getFavoriteTypes for images also returns videos, newest first, while getFavorites
        // returns every kind, newest first by favoriteTimestamp.
        assertEquals(listOf("video", "image"), MessageDao.getFavoriteTypes(MessageType.IMAGE.type).map { it.messageId })
        assertEquals(listOf("text", "video", "image"), MessageDao.getFavorites().map { it.messageId })
    }
}
