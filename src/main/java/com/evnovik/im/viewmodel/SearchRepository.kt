/*
 * Searches the local LitePal database for friends, groups and conversations whose text matches a
 * query, running each lookup on the supplied executor and returning a SearchResult through
 * Callback. query builds a preview: with a non-empty roomId it lists message hits inside that one
 * room; otherwise it combines contacts, groups and, unless isConversation is set, conversations,
 * each capped at four. The overloads that take a Callback fill a single category without that cap.
 * When settingFlag is set, only conversations and groups whose encryption flag equals isCrypto are
 * scanned.
 */
package com.evnovik.im.viewmodel

import android.text.TextUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.SearchResult
import org.litepal.crud.DataSupport
import java.util.Locale
import java.util.concurrent.Executor

/**
 * roomId defaults to "", which TextUtils.isEmpty treats as no room, so a default instance searches
 * globally.
 */
class SearchRepository(
    private val executor: Executor,
    private val isConversation: Boolean = false,
    private val roomId: String? = "",
    private val isCrypto: Boolean = false,
    private val settingFlag: Boolean = false
) {

    /**
     * Each search method calls onResult exactly once.
     */
    interface Callback {
        fun onResult(result: SearchResult)
    }

    fun query(query: String?, callback: Callback) {
        // Null or empty input returns SearchResult.EMPTY at once on the caller's thread and reads
        // no table; every other path calls back on an executor thread.
        if (query == null || query.isEmpty()) {
            callback.onResult(SearchResult.EMPTY)
            return
        }

        executor.execute {
            // Room scoping overrides isConversation: contacts and groups come back empty here, and
            // the room search has no cap.
            if (!TextUtils.isEmpty(roomId)) {
                callback.onResult(
                    SearchResult(
                        query,
                        emptyList(),
                        emptyList(),
                        queryConversations(query, roomId)
                    )
                )
            } else {
                callback.onResult(
                    SearchResult(
                        query,
                        queryContacts(query),
                        queryGroupInfo(query),
                        if (isConversation) emptyList() else queryConversations(query)
                    )
                )
            }
        }
    }

    fun queryContacts(query: String?, callback: Callback) {
        executor.execute {
            // Only friends is filled and the other lists stay empty; a null query is stored as ""
            // but is passed to the lookup as null.
            val searchResult = SearchResult(query ?: "", emptyList(), emptyList(), emptyList())
            searchResult.query = query ?: ""
            searchResult.friends = queryContacts(query, isSearchLimit = false)
            callback.onResult(searchResult)
        }
    }

    fun queryConversations(query: String?, callback: Callback) {
        executor.execute {
            val searchResult = SearchResult(query ?: "", emptyList(), emptyList(), emptyList())
            searchResult.query = query ?: ""
            // Unlike query, this falls back to an uncapped global scan when no roomId is set.
            searchResult.conversations =
                if (!TextUtils.isEmpty(roomId)) queryConversations(query, roomId) else queryConversations(
                    query, isSearchLimit = false
                )
            callback.onResult(searchResult)
        }
    }

    fun queryGroupInfo(query: String?, callback: Callback) {
        executor.execute {
            val searchResult = SearchResult(query ?: "", emptyList(), emptyList(), emptyList())
            searchResult.query = query ?: ""
            searchResult.groups = queryGroupInfo(query, isSearchLimit = false)
            callback.onResult(searchResult)
        }
    }

    /**
     * Matches non-deleted friends by a substring of display name or mobile; a null str is
     * interpolated as the text null. The cap of 4 applies only to the preview.
     */
    private fun queryContacts(str: String?, isSearchLimit: Boolean = true): List<FriendInfo?> {
        val contactQuery = DataSupport.where("delFlag=? and (showName like ? or mobile like ?)",
            "false",
            "%$str%",
            "%$str%")
        if (isSearchLimit) {
            contactQuery.limit(4)
        }
        return contactQuery.find(FriendInfo::class.java)
    }

    private fun queryConversations(str: String?, isSearchLimit: Boolean = true): List<Conversation?> {
        val items: MutableList<Conversation?> = ArrayList()
        val conversationList: List<Conversation> = if (settingFlag) {
            DataSupport.where("isEncrypted=?", (if (isCrypto) 1 else 0).toString())
                .find(Conversation::class.java)
        } else {
            DataSupport.findAll(Conversation::class.java)
        }
        for (conversation in conversationList) {
            // Counts non-deleted text messages in this room that contain str; the count decides
            // which of three branches builds the row.
            val count = DataSupport.where("roomId=? and content like ? and type=? and isDelete=?",
                conversation.roomId,
                "%$str%",
                "text",
                "0").count(ChatMessage::class.java)
            if (count > 1) {
                if (conversation.chatType != "single") {
                    conversation.groupCount = getGroupMemberCount(conversation.roomId)
                }
                conversation.searchCount = count
                items.add(conversation)
            } else if (count == 1) {
                if (conversation.chatType != "single") {
                    conversation.groupCount = getGroupMemberCount(conversation.roomId)
                }
                val conversationCount = DataSupport.where("roomId=? and content like ? and type =? and isDelete=?",
                    conversation.roomId,
                    "%$str%",
                    "text",
                    "0").findFirst(ChatMessage::class.java)
                conversation.searchCount = count
                conversation.chatMessage = conversationCount
                items.add(conversation)
            } else if (count == 0) {
                if (conversation.chatType == ConversationType.SINGLE_CHAT.value) {
                    val friendInfo = if (conversation.isEncrypted) {
                        // Encrypted single chats find the friend through the crypto lookup; others
                        // look it up by roomId.
                        FriendInfoDao.getFriendInfoFromCrypto(conversation.roomId)
                    } else {
                        FriendInfoDao.getFriendInfoFromRoomId(conversation.roomId)
                    }
                    if (friendInfo != null && friendInfo.showname?.contains(str.toString()) == true) {
                        conversation.searchCount = 1
                        items.add(conversation)
                    }
                } else {
                    val groupInfo = GroupDao.getGroupInfo(conversation.roomId)
                    if (groupInfo != null && groupInfo.name?.contains(str.toString()) == true) {
                        // A group-name match takes memberCount from the group record and leaves
                        // searchCount unset, unlike the other branches.
                        conversation.groupCount = groupInfo.memberCount
                        items.add(conversation)
                    }
                }
            }
            // The check runs after each conversation, so a capped search stops once a fourth row
            // is added and returns at most four.
            if (isSearchLimit && items.size > 3) break
        }
        return items
    }

    private fun queryGroupInfo(str: String?, isSearchLimit: Boolean = true): List<GroupInfo?> {
        val items: MutableList<GroupInfo?> = ArrayList()
        val groupList: List<GroupInfo> = if (settingFlag) {
            DataSupport.where("isEncryptGroup=?", (if (isCrypto) 1 else 0).toString())
                .find(GroupInfo::class.java)
        } else {
            DataSupport.findAll(GroupInfo::class.java)
        }
        for (groupInfo in groupList) {
            GroupInfo()
            // Case-insensitive substring test under the default locale; a null str lowers to "",
            // which every name contains, so every group matches.
            val name = groupInfo.name.lowercase(Locale.getDefault())
            if (name.contains(str?.lowercase(Locale.getDefault()) ?: "") || name.startsWith(str?.lowercase(
                    Locale.getDefault()
                ) ?: "") || name.endsWith(str?.lowercase(Locale.getDefault()) ?: "")
            ) {
                groupInfo.searCount = getGroupMemberCount(groupInfo.roomId)
                items.add(groupInfo)
            } else {

                // A group whose name does not match can still match through a member name; in
                // capped mode only the first matching member is kept in groupMembers.
                val groupMemberQuery = DataSupport.where("roomId=? and name like ?", groupInfo.roomId, "%$str%")
                if (isSearchLimit) {
                    groupMemberQuery.limit(1)
                }
                val memberList = groupMemberQuery.find(GroupMember::class.java)
                if (memberList.isNotEmpty()) {
                    groupInfo.searCount = getGroupMemberCount(groupInfo.roomId)
                    groupInfo.groupMembers = memberList
                    items.add(groupInfo)
                }
            }
            // Same cap as for conversations: a preview holds at most four groups.
            if (isSearchLimit && items.size > 3) break
        }
        return items
    }

    /**
     * Returns one clone of the room's conversation for each matching message, so each row carries
     * exactly one chatMessage; this list has no cap.
     */
    private fun queryConversations(str: String?, roomId: String?): List<Conversation?> {
        val items: MutableList<Conversation?> = ArrayList()
        val conversation = if (settingFlag) {
            DataSupport.where("roomId=? and isEncrypted=?", roomId, (if (isCrypto) 1 else 0).toString())
                .findFirst(Conversation::class.java)
        } else {
            DataSupport.where("roomId=?", roomId).findFirst(Conversation::class.java)
        }

        val chatMessageQuery = DataSupport.where("roomId=? and content like ? and type =? and isDelete=?",
            roomId,
            "%$str%",
            "text",
            "0")
        val chatMessageList = chatMessageQuery.find(ChatMessage::class.java)
        for (chatMessage in chatMessageList) {
            val newConversation = conversation.clone() as Conversation
            newConversation.chatMessage = chatMessage
            items.add(newConversation)
        }
        return items
    }

    /**
     * Counts only members whose delFlag is false.
     */
    private fun getGroupMemberCount(roomId: String?): Int {
        return DataSupport.where("roomId=? and delFlag=?",
            roomId,
            "false").count(GroupMember::class.java)
    }
}
