/*
 * Maps a JSON keyId integer and a publicKey string to nullable fields.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class PreKeyEntity (

    @SerializedName("keyId")
    var keyId:Int?,

    @SerializedName("publicKey")
    var publicKey:String?
)
