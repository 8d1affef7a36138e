/*
 * Groups non-null sender, receiver and id strings, which as a data class compare by value.
 */
package com.rendara.aillo.core.model

data class VerifyParams(
    var sender: String,
    var receiver: String,
    var id: String,
)
