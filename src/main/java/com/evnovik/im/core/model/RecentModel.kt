/*
 * Groups two small holders: one with an optional string, one with an optional java.io.File.
 */
package com.evnovik.im.core.model

class RecentModel {
    data class Recent(
        val other: String? = null,
    )
    data class File(
        var file : java.io.File? = null,
    )
}
