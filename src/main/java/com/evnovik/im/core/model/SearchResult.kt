/*
 * Collects the friends, groups and conversations that match one query, and counts the hits across
 * all three lists.
 */
package com.evnovik.im.core.model

import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo

class SearchResult(
  var query: String,
  /** 命中的好友 */
  var friends: List<FriendInfo?>,
  /** 命中的群组 */
  var groups: List<GroupInfo?>,
  /** 命中的会话 */
  var conversations: List<Conversation?>
) {
  /**
   * Null entries count too: 2 friends, 0 groups and 1 conversation give 3.
   */
  fun size(): Int = friends.size + groups.size + conversations.size

  fun isEmpty(): Boolean = size() == 0

  companion object {
    /**
     * A shared instance whose isEmpty() returns true.
     */
    val EMPTY: SearchResult = SearchResult(
      query = "",
      friends = emptyList(),
      groups = emptyList(),
      conversations = emptyList()
    )
  }
}
