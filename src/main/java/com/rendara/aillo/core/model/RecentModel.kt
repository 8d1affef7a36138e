/*
 * Nests two holders, Recent and File, each with one nullable field that defaults to null.
 */
package com.rendara.aillo.core.model

class RecentModel {
    data class Recent(
        val other: String? = null,
    )

    data class File(
        var file: java.io.File? = null,
    )
}
