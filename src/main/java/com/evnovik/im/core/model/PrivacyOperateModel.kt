/*
 * Holds a non-null Int type and Boolean switchFlag as read-only vals, with no @SerializedName
 * annotations.
 */
package com.evnovik.im.core.model

data class PrivacyOperateModel(
  val type: Int,
  val switchFlag: Boolean
)
