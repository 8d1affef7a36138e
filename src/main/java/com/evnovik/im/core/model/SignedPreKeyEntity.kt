/*
 * Gson-mapped signed prekey with an id, a public key and a signature; no field has a default, so
 * all three must be passed.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class SignedPreKeyEntity(
    @SerializedName("keyId")
    var keyId: Int?,
    @SerializedName("publicKey")
    var publicKey: String?,
    @SerializedName("signature")
    var signature: String?
)
