/*
 * Gson-mapped keys for a chat partner: identity key, an optional one-time key, and a signed key
 * with its id and signature. registrationId is a non-null Int, so a missing value becomes 0.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class ChatPartner(
    @SerializedName("identityKey")var identityKey:String?,
    @SerializedName("oneTimeKey")var oneTimeKey:OneTimeKey?,
    @SerializedName("signedKey")var signedKey:String?,
    @SerializedName("signedKeyId")var signedKeyId:String?,
    @SerializedName("signedKeySign")var signedKeySign:String?,
    @SerializedName("registrationId")var registrationId:Int,
){
    data class OneTimeKey(
        @SerializedName("keyId")var keyId:String?,
        @SerializedName("publicKey")var publicKey:String?
    )
}
