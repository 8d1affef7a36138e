/*
 * Holds a chat partner's key bundle as Gson maps it from JSON. The JSON field names are fixed by
 * the SerializedName annotations, so renaming a Kotlin property does not change the wire format.
 * Only registrationId is a non-null value.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class ChatPartner (
    @SerializedName("identityKey")
    var identityKey: String?,
    @SerializedName("oneTimeKey")
    var oneTimeKey: OneTimeKey?,
    @SerializedName("signedKey")
    var signedKey: String?,
    @SerializedName("signedKeyId")
    var signedKeyId: String?,
    @SerializedName("signedKeySign")
    var signedKeySign: String?,
    @SerializedName("registrationId")
    var registrationId: Int
) {
    /**
     * The one-time key arrives as a nested JSON object made of a key id and a public key.
     */
    data class OneTimeKey (
        @SerializedName("keyId")
        var keyId: String?,
        @SerializedName("publicKey")
        var publicKey: String?
    )
}
