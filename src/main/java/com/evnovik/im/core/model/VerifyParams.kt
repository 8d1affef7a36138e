/*
 * Holds non-null sender, receiver and id strings, with no Gson key annotations.
 */
package com.evnovik.im.core.model

data class VerifyParams(
    var sender: String,
    var receiver: String,
    var id: String
)
