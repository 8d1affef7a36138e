/*
 * JSON body that names, by requestId, the request record to delete.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class DeleteRequestRecordModel(
    @SerializedName("requestId")
    var requestId: String?
)
