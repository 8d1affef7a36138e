/*
 * Holds one favorited message as Gson maps it, with each property bound to the JSON key named in
 * its @SerializedName annotation.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable var, so callers must null-check each one; isCryptoMessage and
 * roomType are Int, while duration and fileSize stay String.
 */
data class NewFavoriteModel(
  @SerializedName("isCryptoMessage") var isCryptoMessage: Int?,
  @SerializedName("duration") var duration: String?,
  @SerializedName("content") var content: String?,
  @SerializedName("fileName") var fileName: String?,
  @SerializedName("fileSize") var fileSize: String?,
  @SerializedName("fileKey") var fileKey: String?,
  @SerializedName("locationInfo") var locationInfo: String?,
  @SerializedName("measureInfo") var measureInfo: String?,
  @SerializedName("msgId") var msgId: String?,
  @SerializedName("roomType") var roomType: Int?,
  @SerializedName("sender") var sender: String?,
  @SerializedName("sourceId") var sourceId: String?,
  @SerializedName("type") var type: String?,
)
