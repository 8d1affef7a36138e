/*
 * Pairs a Boolean toggle with an Int type, both nullable, for Gson mapping.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class NoticeModel(
  @SerializedName("toggle")
  var toggle: Boolean?,
  @SerializedName("type")
  var type: Int?
)
