/*
 * Holds a userId and a name, both nullable Strings mapped by Gson.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class OpenInfo(
  @SerializedName("userId") var userId: String?,
  @SerializedName("name") var name: String?,
)
