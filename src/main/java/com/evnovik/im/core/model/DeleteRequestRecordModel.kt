/*
 * Wraps one nullable request id, which Gson serializes under the "requestId" key.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class DeleteRequestRecordModel(
        @SerializedName("requestId")
        var requestId: String?
)
