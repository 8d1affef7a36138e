/*
 * Carries one nullable id, filled by Gson from the "id" key.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class FavoriteAddResponse(
    @SerializedName("id")
    var id: Long?,
)
