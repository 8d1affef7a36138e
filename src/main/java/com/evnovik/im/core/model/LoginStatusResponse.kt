package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * This class represents the server login status response
 *
 * @property status login status
 */

data class LoginStatusResponse(
    @SerializedName("status")
    var status: Int?)
