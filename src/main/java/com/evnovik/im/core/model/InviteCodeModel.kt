package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * This class represents invitecode ，邀请码相关model
 *
 * @property inviteCode 邀请码
 */

data class InviteCodeModel(
    @SerializedName("inviteCode")
    var inviteCode: String?)
