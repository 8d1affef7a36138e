/*
 * Gson complaint payload; every field is nullable but has no default, so callers must pass all
 * three.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class ReportModel (
    @SerializedName("complaint")
    var complaint:String?,
    @SerializedName("friendId")
    var friendId:String?,
    @SerializedName("type")
    var type:Int?
)
