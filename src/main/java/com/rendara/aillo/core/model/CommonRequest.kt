/*
 * A request envelope that Gson serializes. Its path code selects the kind of request, and its data
 * field carries a payload such as one of the nested models.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

/**
 * Because data defaults to null, a request can be built from path and reqId alone.
 */
data class CommonRequest(
        @SerializedName("path")
        val path: Long,
        @SerializedName("reqId")
        val reqId: String?,
        @SerializedName("data")
        val data: Any?=null
) {
    data class ContactModel(
            @SerializedName("mobileList")
            var mobileList: List<ContactModelItem>?=null
    )

    data class ContactModelItem(
            @SerializedName("name")
            var name: String? = null,
            @SerializedName("mobile")
            var mobile: Long? = null
    )
    data class Priority(
        @SerializedName("priority")
        var priority: ArrayList<String>?=null,
        @SerializedName("identityKey")
        var identityKey: String?=null
    )
}
