/*
 * Holds three non-null integer totals and has no Gson name annotations.
 */
package com.rendara.aillo.core.model

data class ReadCountModel(
    var finalTotal:Int,
    var realTotal:Int,
    var rtcTotal:Int
)
