/*
 * Holds the key fields that Gson reads from a JSON body: an identity key, a one-time key, a signed
 * key with its id and sign, an enctryptRoomId and a user id. Every field is nullable, so any of
 * them may be absent.
 */
package com.evnovik.im.core.response

import com.google.gson.annotations.SerializedName
import com.evnovik.im.core.model.ChatPartner

data class FriendCryptoResponse(
    @SerializedName("identityKey")
    var identityKey: String?,
    @SerializedName("oneTimeKey")
    var oneTimeKey: ChatPartner.OneTimeKey?,
    @SerializedName("signedKey")
    var signedKey: String?,
    @SerializedName("signedKeyId")
    var signedKeyId: String?,
    @SerializedName("signedKeySign")
    var signedKeySign: String?,
    @SerializedName("enctryptRoomId")
    var enctryptRoomId: String?,
    @SerializedName("userId")
    var userId: String?
) {
    data class OneTimeKey(
        @SerializedName("keyId")
        var keyId: String?,
        @SerializedName("publicKey")
        var publicKey: String?
    )
}
