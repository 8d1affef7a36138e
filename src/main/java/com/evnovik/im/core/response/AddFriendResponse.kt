package com.evnovik.im.core.response

/**
 * The answer to a friend request: roomId and friendId are set when the friendship exists at once
 * (no approval needed), with the crypto room when the friend uses end-to-end encryption.
 */
data class AddFriendResponse(
    var roomId: String? = null,
    var friendId: String? = null,
    var enctryptRoomId: String? = null,
    var openEndToEndEncrypt: Boolean = false
)
