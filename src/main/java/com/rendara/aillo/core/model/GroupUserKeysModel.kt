/*
 * Gson-mapped wrapper around a nullable list of numeric oppositeId values.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class GroupUserKeysModel(
    @SerializedName("oppositeId")
    var oppositeId: List<Long>?
)
