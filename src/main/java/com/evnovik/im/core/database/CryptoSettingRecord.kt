/*
 * Holds crypto settings as one LitePal row; every property has a default, so a no-argument
 * constructor exists.
 */
package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

data class CryptoSettingRecord(
        //是否设置密码，和密码。
        var settingFlag: Boolean = false,
        //隐藏聊天是否开启，default false
        var hiddenFlag: Boolean = false,
        var password: String? = null
) : DataSupport()
