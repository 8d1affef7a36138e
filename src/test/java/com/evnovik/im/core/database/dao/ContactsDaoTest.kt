/*
 * Checks the DAOs for friends, group members, groups, call logs and waiting frames, each against a
 * fresh LitePal database. Each test saves rows through small local builders that call replaceSave.
 * It then reads them back through DAO queries and updates and compares ids or flags. DataSupport
 * is queried directly where the number of stored rows matters.
 */
package com.evnovik.im.core.database.dao

import com.evnovik.im.AppTestRunner
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.WaitingMessage
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.RtcMessageStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport

/** Friends, groups and their members, the call list and the outbox as the app keeps them. */
@RunWith(AppTestRunner::class)
class ContactsDaoTest {

    @Before
    fun setUp() = freshDatabase()

    @Test
    fun deletedOrBlockedFriendsLeaveTheContactList() {
        // Flags here are strings, "true" or "false", not booleans.
        fun friend(id: String, block: String = "false") = FriendInfo().apply {
            friend_id = id; roomId = "room-$id"; showname = "Name $id"; blacklistFlag = block; replaceSave()
        }
        friend("a"); friend("b"); friend("c", block = "true")
        // getFriends skips c, which is blacklisted, and returns a then b.
        assertEquals(listOf("a", "b"), FriendInfoDao.getFriends().map { it.friend_id })
        // delete marks b with delFlag "true" rather than removing the row. The count,
        // getFriendInfo and the search all skip it, while getFriendInfoNoDelFlag still finds it.
        FriendInfoDao.delete("b")
        assertEquals(1, FriendInfoDao.getFriendsCount())
        assertNull(FriendInfoDao.getFriendInfo("b"))
        assertEquals("true", FriendInfoDao.getFriendInfoNoDelFlag("b")!!.delFlag)
        assertEquals(listOf("a"), FriendInfoDao.getFriendInfoFromSearch("Name").map { it.friend_id })
        // A friend coming back from the server replaces the stored one.
        FriendInfo().apply { friend_id = "b"; roomId = "room-b"; showname = "Back"; replaceSave() }
        assertEquals("Back", FriendInfoDao.getFriendInfo("b")!!.showname)
        // This counts directly in the table, so a second row for b would show up here.
        assertEquals(1, DataSupport.where("friend_id=?", "b").count(FriendInfo::class.java))
    }

    @Test
    fun membersListOwnerAndManagersFirstWithoutThoseWhoLeft() {
        fun member(id: String, admin: Int, del: String = "false") = GroupMember().apply {
            roomId = "g1"; userId = id; adminType = admin; delFlag = del; replaceSave()
        }
        // getGroupMembers orders by adminType 9, then 1, then 0, and leaves out the member with
        // delFlag "true".
        member("m", 0); member("owner", 9); member("manager", 1); member("left", 0, del = "true")
        assertEquals(listOf("owner", "manager", "m"), GroupMemberDao.getGroupMembers("g1").map { it.userId })
        // Moving the 9 from the owner to m puts m first.
        GroupMemberDao.updateOwnerAdminType("g1", 0)
        GroupMemberDao.updateMemberAdminType("g1", "m", 9)
        assertEquals("m", GroupMemberDao.getGroupMembers("g1").first().userId)
        // Lifting a member's mute is stored too, though it writes false.
        GroupMemberDao.updateSilenced("g1", "m", true)
        assertTrue(GroupMemberDao.getGroupSelfMember("g1", "m")!!.isForbidSpeakFlag)
        GroupMemberDao.updateSilenced("g1", "m", false)
        assertFalse(GroupMemberDao.getGroupSelfMember("g1", "m")!!.isForbidSpeakFlag)
    }

    @Test
    fun activeGroupsSplitByEncryption() {
        GroupInfo().apply { roomId = "plain"; replaceSave() }
        GroupInfo().apply { roomId = "secret"; setIsEncryptGroup(1); replaceSave() }
        // A group with status 1 is left out of every list below.
        GroupInfo().apply { roomId = "gone"; status = 1; replaceSave() }
        assertEquals(setOf("plain", "secret"), GroupDao.getGroupsAll().map { it.roomId }.toSet())
        // getForwardGroups(true, true) returns only the encrypted group, and getGroupInfos only
        // the plain one.
        assertEquals(listOf("secret"), GroupDao.getForwardGroups(true, true).map { it.roomId })
        assertEquals(listOf("plain"), GroupDao.getGroupInfos().map { it.roomId })
        GroupDao.updateGroupSilenced("secret", true)
        assertTrue(GroupDao.getGroupInfo("secret")!!.isForbidSpeakFlag)
    }

    @Test
    fun unseenCallsAreCountedUntilTheCallListIsOpened() {
        // Each call is saved from a chat message of type RTC_AUDIO with the cancel status.
        fun call(id: String, time: Long, read: String) = CallLogDao.saveCallLogFromChatMessage(ChatMessage().apply {
            messageId = id; roomid = "room1"; type = MessageType.RTC_AUDIO.type; timestamp = time
            rtcStatus = RtcMessageStatus.RecordType_Cancel.type; rtcRead = read
        })
        call("c1", 1000L, "1")
        call("c2", 2000L, "1")
        call("c3", 3000L, "0")
        // Saving c1 again adds no row, so getReadCount counts c1 and c2, the calls with rtcRead
        // "1", and gives 2.
        call("c1", 1000L, "1")
        assertEquals(2, CallLogDao.getReadCount())
        // Returns calls newer than 1500, newest first, so c1 at 1000 is left out.
        assertEquals(listOf("c3", "c2"), CallLogDao.getAllCallLogs(1500L).map { it.messageId })
        // Opening the call list clears that mark on every call, bringing the count to 0.
        CallLogDao.updateReadCount()
        assertEquals(0, CallLogDao.getReadCount())
    }

    @Test
    fun outboxKeepsFramesUntilTheyAreAcknowledged() {
        // Stores one frame under back id b1 and one under the OFFLINE_MSG_ALL flag. deleteFlag
        // removes only the flagged frame, and deleteFromBackId removes the other, leaving the
        // table empty.
        WaitingMessageDao.saveMessageFromJson("{\"path\":1}", "b1")
        WaitingMessageDao.saveMessageFromJsonFlag("{\"path\":4}", WaitingMessageDao.OFFLINE_MSG_ALL)
        assertNotNull(WaitingMessageDao.getWaitingMessage("b1"))
        assertTrue(WaitingMessageDao.offlineMsgAllExist())
        WaitingMessageDao.deleteFlag()
        assertFalse(WaitingMessageDao.offlineMsgAllExist())
        WaitingMessageDao.deleteFromBackId("b1")
        assertTrue(WaitingMessageDao.getMessages().isEmpty())
        assertNull(DataSupport.findFirst(WaitingMessage::class.java))
    }
}
