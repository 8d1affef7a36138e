/*
 * Each test rebuilds the database and seeds it so that "lunch" hits a friend's shown name, a group
 * member's name and three live messages across two rooms, next to a deleted friend and a message
 * flagged deleted. The search helper passes a Callback and returns what it received; with the
 * direct Executor the callback has run before query returns.
 */
package com.evnovik.im.viewmodel

import com.evnovik.im.AppTestRunner
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.freshDatabase
import com.evnovik.im.core.database.dao.message
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.concurrent.Executor

/** The local search behind the search screens, over the stored friends, groups and messages. */
@RunWith(AppTestRunner::class)
class SearchRepositoryTest {

    /**
     * Runs each task on the calling thread, which the search helper relies on to read its result
     * right after query.
     */
    private val direct = Executor { it.run() }

    private fun search(repository: SearchRepository, query: String?): SearchResult {
        var result: SearchResult? = null
        repository.query(query, object : SearchRepository.Callback {
            override fun onResult(result2: SearchResult) {
                result = result2
            }
        })
        // Throws if the callback did not run before query returned, as with an executor that
        // defers work.
        return result!!
    }

    @Before
    fun setUp() {
        freshDatabase()
        // "Lunchley" contains "lunch", so the keyword search finds this friend by shown name.
        FriendInfo().apply { friend_id = "f1"; roomId = "room-a"; showname = "Ann Lunchley"; mobile = "5550101"; delFlag = "false"; replaceSave() }
        FriendInfo().apply { friend_id = "f2"; roomId = "room-b"; showname = "Bob"; mobile = "5550102"; delFlag = "true"; replaceSave() }
        GroupInfo().apply { roomId = "group-1"; name = "Hiking club"; replaceSave() }
        // The group's own name lacks "lunch"; only this member's name makes group-1 a hit, counted
        // once in searCount.
        GroupMember().apply { roomId = "group-1"; userId = "u9"; name = "Lunch Lady"; delFlag = "false"; replaceSave() }
        Conversation().apply { roomId = "room-a"; chatType = ConversationType.SINGLE_CHAT.value; name = "Ann"; replaceSave() }
        Conversation().apply { roomId = "group-1"; chatType = ConversationType.GROUP_CHAT.value; name = "Hiking club"; replaceSave() }
        message("room-a", "m1", 1000).apply { content = "lunch at noon?"; replaceSave() }
        message("room-a", "m2", 2000).apply { content = "LUNCH is ready"; replaceSave() }
        // isDelete "1" keeps m3 out, so room-a counts two hits, m1 and m2, whose case differs from
        // the query.
        message("room-a", "m3", 3000).apply { content = "lunch deleted"; isDelete = "1"; replaceSave() }
        message("group-1", "m4", 4000).apply { content = "after lunch we go"; replaceSave() }
    }

    @Test
    fun keywordFindsContactsGroupsAndChatsWithTheirHitCounts() {
        val result = search(SearchRepository(direct), "lunch")
        // Deleted friends stay hidden; the group is found through its member's name.
        assertEquals(listOf("f1"), result.friends.map { it!!.friend_id })
        assertEquals(listOf("group-1"), result.groups.map { it!!.roomId })
        assertEquals(1, result.groups[0]!!.searCount)
        val byRoom = result.conversations.associateBy { it!!.roomId }
        // Two live hits give a count only; one hit carries the message to jump to.
        assertEquals(2, byRoom["room-a"]!!.searchCount)
        assertNull(byRoom["room-a"]!!.chatMessage)
        assertEquals(1, byRoom["group-1"]!!.searchCount)
        assertEquals("m4", byRoom["group-1"]!!.chatMessage!!.messageId)
    }

    @Test
    fun searchInOneChatListsEachMatchingMessage() {
        // Scoped to room-a: each matching message comes back as its own conversation entry, sorted
        // here since their order is not asserted.
        val result = search(SearchRepository(direct, roomId = "room-a"), "lunch")
        assertEquals(listOf("m1", "m2"), result.conversations.map { it!!.chatMessage!!.messageId }.sorted())
        // Friends and groups stay empty in this mode although f1 would match.
        assertEquals(0, result.friends.size + result.groups.size)
    }

    @Test
    fun emptyQueryAnswersEmptyAtOnce() {
        // The executor fails if handed any work, so passing shows the empty query is answered on
        // the calling thread with the shared EMPTY instance.
        assertSame(SearchResult.EMPTY, search(SearchRepository(Executor { throw AssertionError("no search") }), ""))
    }
}
