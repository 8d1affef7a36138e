/*
 * On a successful privacy request, stores the returned record through PrivacyDao under the current
 * user's id; only onSuccess is overridden here.
 */
package com.evnovik.im.activity

import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.PrivacyRecord
import com.evnovik.im.core.database.dao.PrivacyDao
import com.evnovik.im.core.listener.BaseRequestCallback

internal class PrivacyRecordCallback : BaseRequestCallback<PrivacyRecord>() {

    override fun onSuccess(data: PrivacyRecord) {
        PrivacyDao.updateRecord(data, AppSharePre.getId())
    }
}
