/*
 * Holds a signed key's id, public key and signature, mapped to JSON fields by Gson.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class SignedPreKeyEntity(

    @SerializedName("keyId")
    var keyId: Int?,
    @SerializedName("publicKey")
    var publicKey: String?,
    @SerializedName("signature")
    var signature: String?

)
