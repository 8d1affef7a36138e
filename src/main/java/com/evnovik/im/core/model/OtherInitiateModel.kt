/*
 * Holds three nullable Long values, id, roomId and sender, mapped by Gson; sender is Long here but
 * String in NewFavoriteModel.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class OtherInitiateModel(
  @SerializedName("id") var id: Long?,
  @SerializedName("roomId") var roomId: Long?,
  @SerializedName("sender") var sender: Long?,
)
