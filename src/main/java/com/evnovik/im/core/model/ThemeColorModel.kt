/*
 * Holds one theme color option with two description texts and a mutable select flag.
 */
package com.evnovik.im.core.model

data class ThemeColorModel(
    val themeColor: Int,
    val description: String,
    val description_en: String,

    var select: Boolean
)
