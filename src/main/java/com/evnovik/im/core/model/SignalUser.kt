/*
 * Gson-mapped public key bundle for one user: an identity key, a signed key with its id and
 * signature, and a list of one-time PreKeyEntity values.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so an incomplete JSON object still deserializes.
 */
data class SignalUser(
    @SerializedName("identityKey")
    var identityKey: String? = null,
    @SerializedName("signedKey")
    var signedKey: String? = null,
    @SerializedName("signedKeyId")
    var signedKeyId: Int? = null,
    @SerializedName("signedKeySignature")
    var signedKeySignature: String? = null,
    @SerializedName("oneTimeKey")
    var oneTimeKey: List<PreKeyEntity>? = null
)
