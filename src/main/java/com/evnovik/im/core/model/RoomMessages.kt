/*
 * Groups a room id with a mutable list of ChatMessage entries.
 */
package com.evnovik.im.core.model

import com.evnovik.im.core.database.ChatMessage

data class RoomMessages(
    var roomId: String,
    var list: ArrayList<ChatMessage>
)
