/*
 * Caches the privacy record in memory, loading the first stored row on first read and replacing
 * the cache only when a save or update for the given userId succeeds.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.PrivacyRecord
import org.litepal.crud.DataSupport

object PrivacyDao {
    var privacyRecord: PrivacyRecord? = null

    fun getRecord(): PrivacyRecord? {
        // A null result is not cached, so each call queries again until a row exists.
        if (privacyRecord == null) {
            privacyRecord = DataSupport.findFirst(PrivacyRecord::class.java)
        }
        return privacyRecord
    }

    fun updateRecord(record: PrivacyRecord?, userId: String) {
        if (record != null && record.saveOrUpdate("userId=?", userId)) {
            privacyRecord = record
        }
    }
}
