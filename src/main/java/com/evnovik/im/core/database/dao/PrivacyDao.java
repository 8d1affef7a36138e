/*
 * Keeps one PrivacyRecord cached in a static field in front of LitePal. getRecord loads the first
 * stored row only while the cache is null. updateRecord caches a record only after saving it under
 * userId succeeds.
 */
package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.PrivacyRecord;

import kotlin.jvm.internal.Intrinsics;

import org.litepal.crud.DataSupport;

public final class PrivacyDao {
    private static PrivacyRecord privacyRecord;
    public static final PrivacyDao INSTANCE = new PrivacyDao();

    private PrivacyDao() {
    }

    public static void updateRecord(PrivacyRecord record, String userId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        if (record != null && record.saveOrUpdate("userId=?", userId)) {
            privacyRecord = record;
        }
    }

    public static PrivacyRecord getPrivacyRecord() {
        return privacyRecord;
    }

    /**
     * Replaces the cache only, without writing to the database. Passing null makes the next
     * getRecord reload from the database.
     */
    public static void setPrivacyRecord(PrivacyRecord record) {
        privacyRecord = record;
    }

    public static PrivacyRecord getRecord() {
        if (privacyRecord == null) {
            privacyRecord = DataSupport.findFirst(PrivacyRecord.class);
        }
        return privacyRecord;
    }
}
