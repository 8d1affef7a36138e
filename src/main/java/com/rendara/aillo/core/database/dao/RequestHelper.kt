/*
 * Creates and looks up RequestRecord rows keyed by a random UUID request id. Each generate method
 * assigns a fresh UUID and saves the record before returning it, so getRecord and getBaseId can
 * resolve that id afterwards.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.RequestRecord

import java.util.UUID

import org.litepal.crud.DataSupport

object RequestHelper {
    /**
     * Returns null both when no record matches and when the record's baseId is unset.
     */
    fun getBaseId(requestId: String): String? {
        val requestRecord =
            DataSupport.where("requestId=?", requestId).findFirst(RequestRecord::class.java)
        return requestRecord?.baseId
    }

    fun getRecord(requestId: String): RequestRecord? {
        return DataSupport.where("requestId=?", requestId).findFirst(RequestRecord::class.java)
    }

    fun generateRequest(id: String, isResend: Boolean): RequestRecord {
        val record = RequestRecord()
        record.requestId = (UUID.randomUUID().toString())
        record.baseId = (id)
        record.resend = (isResend)
        record.save()
        return record
    }

    /**
     * Saves a record with only the request id set; baseId stays unset.
     */
    fun generateRequest(): RequestRecord {
        val record = RequestRecord()
        record.requestId = (UUID.randomUUID().toString())
        record.save()
        return record
    }


    /**
     * Both flags default to false, so callers can pass only the id.
     */
    fun generateRequestFromGroupCrypto(
        id: String,
        isNotEmpty: Boolean = false,
        isResend: Boolean = false
    ): RequestRecord {
        val record = RequestRecord()
        record.requestId = (UUID.randomUUID().toString())
        record.baseId = (id)
        record.notEmpty = (isNotEmpty)
        record.resend = (isResend)
        record.save()
        return record
    }
}
