package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.CryptoSettingRecord;

import org.litepal.crud.DataSupport;

/**
 * Keeps the single crypto setting record cached in a static field after the first read.
 */
public final class CryptoSettingDao {
    public static final CryptoSettingDao INSTANCE = new CryptoSettingDao();
    private static CryptoSettingRecord privacyRecord;

    private CryptoSettingDao() {
    }

    /**
     * Creates and saves the default record only when none exists.
     */
    public final void generateNormalLocalRecord() {
        CryptoSettingRecord record = this.getRecord();
        if (record == null) {
            record = new CryptoSettingRecord(false, false, null, 7, null);
            record.saveOrUpdate();
        }

    }

    /**
     * Returns the cache as it is. This can be null before getRecord() has run.
     */
    public final CryptoSettingRecord getPrivacyRecord() {
        return privacyRecord;
    }

    /**
     * On first use, loads the stored record, or creates and saves a default one.
     */
    public final CryptoSettingRecord getRecord() {
        if (privacyRecord == null) {
            privacyRecord = DataSupport.findFirst(CryptoSettingRecord.class);
        }

        if (privacyRecord == null) {
            CryptoSettingRecord record = new CryptoSettingRecord(false, false, null, 7, null);
            privacyRecord = record;
            if (record != null) {
                record.saveOrUpdate();
            }
        }

        return privacyRecord;
    }

    public final boolean isHidden() {
        return false;
    }

    /**
     * Replaces the cache only. Nothing is written to the database.
     */
    public final void setPrivacyRecord(CryptoSettingRecord privacyRecord) {
        CryptoSettingDao.privacyRecord = privacyRecord;
    }

    public final boolean settingFlag() {
        CryptoSettingRecord record = this.getRecord();
        if (record != null) {
            return record.getSettingFlag();
        }

        return false;

    }
}
