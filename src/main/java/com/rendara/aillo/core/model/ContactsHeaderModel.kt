package com.rendara.aillo.core.model

/*
 * 通讯录模块数据管理类
 * */
data class ContactsHeaderModel(
        //徽章
        var dotNum: Int = 0
)
