/*
 * Supplies the activity's lazy user info by calling AppSharePre.getPersonalInfo on first access.
 */
package com.evnovik.im.activity

import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.model.UserInfo

internal object UserInfoFactory : () -> UserInfo {
    override fun invoke() = AppSharePre.getPersonalInfo()
}
