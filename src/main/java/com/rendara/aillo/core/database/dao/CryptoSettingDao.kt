/*
 * Caches the first CryptoSettingRecord in memory and reads its hidden and setting flags, treating
 * both as false when no record exists.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.CryptoSettingRecord

import org.litepal.crud.DataSupport

object CryptoSettingDao {

    /**
     * Once this is non-null it is never re-read, so later database changes are not seen through
     * getRecord.
     */
    var privacyRecord: CryptoSettingRecord? = null

    fun getRecord(): CryptoSettingRecord? {
        if (privacyRecord == null) {
            privacyRecord = DataSupport.findFirst(CryptoSettingRecord::class.java)
        }
        return privacyRecord
    }

    /**
     * Saves a default record when none is found. The cache stays null, so the next getRecord call
     * queries the database again.
     */
    fun generateNormalLocalRecord() {
        getRecord() ?: run {
            CryptoSettingRecord().saveOrUpdate()
        }
    }

    fun isHidden(): Boolean {
        return getRecord()?.hiddenFlag ?: false
    }

    fun settingFlag(): Boolean {
        return getRecord()?.settingFlag ?: false
    }
}
