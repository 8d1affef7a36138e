/*
 * Gson payload holding an optional, mutable list of one-time prekey entities.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

class RefreshPreKeyModel (
    @SerializedName("oneTimeKey")
    var oneTimeKey: MutableList<PreKeyEntity>? = null
)
