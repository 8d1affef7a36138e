/*
 * Carries three nullable Boolean flags, each bound by Gson to the JSON key in its @SerializedName
 * annotation.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class NoticeResetModel(
  @SerializedName("receive")
  var receive: Boolean?,
  @SerializedName("rtcReceive")
  var rtcReceive: Boolean?,
  @SerializedName("noticeDetailFlag")
  var noticeDetailFlag: Boolean?
)
