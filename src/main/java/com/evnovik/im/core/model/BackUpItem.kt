/*
 * One backup choice. select starts false and enable starts true.
 */
package com.evnovik.im.core.model

data class BackUpItem(
    val content:String,
    val type:Int,
    var select:Boolean = false,
    var enable:Boolean = true
)
