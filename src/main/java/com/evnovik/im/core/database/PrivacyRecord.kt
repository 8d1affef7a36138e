/*
 * Stores a user's privacy switches, each a non-null Boolean tied to userId, as a row persisted
 * through LitePal.
 */
package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

/**
 * No property has a default, so every value must be passed when constructing.
 */
data class PrivacyRecord(
        var userId: String,
        //需要被加
        var requireMeFlag: Boolean,
        //请求被加是否开启
        var requestFlag: Boolean,
        //是否可以通过手机号搜索到
        var mobileFlag: Boolean,
        //是否可以通过ID号搜到
        var idFlag: Boolean,
        //可否被群聊邀请
        var groupFlag: Boolean,
        //能否用二维码
        var qrCodeFlag: Boolean,
        var cardFlag: Boolean
) : DataSupport()
