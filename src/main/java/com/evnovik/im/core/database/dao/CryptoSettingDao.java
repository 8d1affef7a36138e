/*
 * Keeps one CryptoSettingRecord cached in a static field. getRecord loads the first stored row on
 * first use and creates and saves a default one if the table is empty, and later calls return the
 * cached object. setPrivacyRecord replaces the cache without saving, and getPrivacyRecord returns
 * whatever is cached, which is null before anything fills it.
 */
package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.CryptoSettingRecord;

import org.litepal.crud.DataSupport;

public final class CryptoSettingDao {
    public static final CryptoSettingDao INSTANCE = new CryptoSettingDao();
    private static CryptoSettingRecord privacyRecord;

    private CryptoSettingDao() {
    }

    /**
     * getRecord already creates and saves a default row when the table is empty.
     */
    public static void generateNormalLocalRecord() {
        CryptoSettingRecord record = getRecord();
        if (record == null) {
            record = new CryptoSettingRecord();
            record.saveOrUpdate();
        }

    }

    public static CryptoSettingRecord getPrivacyRecord() {
        return privacyRecord;
    }

    public static CryptoSettingRecord getRecord() {
        if (privacyRecord == null) {
            privacyRecord = DataSupport.findFirst(CryptoSettingRecord.class);
        }

        if (privacyRecord == null) {
            CryptoSettingRecord record = new CryptoSettingRecord();
            privacyRecord = record;
            if (record != null) {
                record.saveOrUpdate();
            }
        }

        return privacyRecord;
    }

    /**
     * Returns false unconditionally, which makes ConversationDao.getConversations return every
     * row.
     */
    public static boolean isHidden() {
        return false;
    }

    public static void setPrivacyRecord(CryptoSettingRecord privacyRecord) {
        CryptoSettingDao.privacyRecord = privacyRecord;
    }

    /**
     * Reads the flag from the cached record, loading or creating it first through getRecord.
     */
    public static boolean settingFlag() {
        CryptoSettingRecord record = getRecord();
        if (record != null) {
            return record.getSettingFlag();
        }

        return false;

    }
}
