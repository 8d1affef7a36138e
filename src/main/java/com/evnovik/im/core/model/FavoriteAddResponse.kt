/*
 * Holds a nullable list of Long ids that Gson reads from the "ids" key.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class FavoriteAddResponse(
        @SerializedName("ids")
        var ids: ArrayList<Long>?)
