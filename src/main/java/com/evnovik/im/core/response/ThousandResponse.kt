package com.evnovik.im.core.response

/**
 * Whether the user may not create thousand-member groups (status true: not allowed).
 */
data class ThousandResponse(
    var status: Boolean? = null
)
