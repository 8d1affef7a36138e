/*
 * A request envelope that Gson turns into JSON, made of a numeric path, a request id and an
 * optional payload. Gson writes the payload using the type of the object it holds at runtime.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class CommonRequest(
    @SerializedName("path")
    val path: Long,
    @SerializedName("reqId")
    val reqId: String?,
    @SerializedName("data")
    val data: Any? = null
) {
    /**
     * The nested models here are payload shapes that can be placed in data.
     */
    data class ContactModel(
        @SerializedName("mobileList")
        var mobileList: List<ContactModelItem>? = null
    )

    data class ContactModelItem(
        @SerializedName("name")
        var name: String? = null,
        @SerializedName("mobile")
        var mobile: String? = null
    )

    /**
     * Pairs a list of priority strings with an identity key.
     */
    data class Priority(
        @SerializedName("priority")
        var priority: ArrayList<String>? = null,
        @SerializedName("identityKey")
        var identityKey: String? = null
    )
}
