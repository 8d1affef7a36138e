package com.rendara.aillo.core.model

/**
 *  描述：备份相关item
 *
 */
data class BackUpItem(
    val content:String,//左侧内容
    val type:Int,//类型
    var select:Boolean = false,//是否选择
    var enable:Boolean = true,//是否可用 默认true
)
