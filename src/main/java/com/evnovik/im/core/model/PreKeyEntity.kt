/*
 * Pairs a nullable Int keyId with a nullable publicKey kept as a String.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class PreKeyEntity(
  @SerializedName("keyId") var keyId: Int?,
  @SerializedName("publicKey") var publicKey: String?,
)
