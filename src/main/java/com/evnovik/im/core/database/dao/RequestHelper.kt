/*
 * Creates and looks up RequestRecord rows, each keyed by a random UUID requestId that ties a
 * request back to a baseId. Every generate method saves the record before returning it, so a later
 * getBaseId or getRecord call with that requestId can find it.
 */
package com.evnovik.im.core.database.dao

import android.text.TextUtils
import com.evnovik.im.core.database.RequestRecord
import org.litepal.crud.DataSupport
import java.util.UUID

object RequestHelper {

    /**
     * notEmpty and resend default to false when omitted.
     */
    fun generateRequestFromGroupCrypto(
        id: String,
        notEmpty: Boolean = false,
        resend: Boolean = false
    ): RequestRecord {
        val request = RequestRecord()
        request.requestId = UUID.randomUUID().toString()
        request.baseId = id
        request.notEmpty = notEmpty
        request.resend = resend
        request.save()
        return request
    }

    fun generateRequest(id: String, resend: Boolean): RequestRecord {
        val request =
            RequestRecord()
        request.requestId =
            UUID.randomUUID().toString()
        request.baseId = id
        request.resend = resend
        request.save()
        return request
    }

    /**
     * Sets no baseId, only a fresh requestId.
     */
    fun generateRequest(): RequestRecord {

        val request =
            RequestRecord()
        request.requestId =
            UUID.randomUUID().toString()
        request.save()
        return request
    }

    fun getBaseId(requestId: String): String? {

        // Returns null both when no record matches and when the matched record has no baseId.
        return DataSupport.where("requestId=?", requestId)
            .findFirst(RequestRecord::class.java)?.baseId
    }

    fun getRecord(requestId: String?): RequestRecord? {
        // A null or empty requestId returns null without querying the database.
        return if (!TextUtils.isEmpty(requestId))
            DataSupport.where("requestId=?", requestId)
                .findFirst(RequestRecord::class.java)
        else null
    }
}
