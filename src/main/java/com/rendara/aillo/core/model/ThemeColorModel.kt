/*
 * Holds one theme color with two description strings and a mutable select flag.
 */
package com.rendara.aillo.core.model

data class ThemeColorModel(
    val themeColor: Int,
    val description: String,
    val description_en: String,
    var select: Boolean,
)
