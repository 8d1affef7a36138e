/*
 * Returns the first stored DownloadSettingRecord, or creates and saves one with defaults when the
 * table is empty. Each call queries again, since no result is cached.
 */
package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.DownloadSettingRecord;

import org.litepal.crud.DataSupport;

public final class DownloadSettingHelper {
    public static final DownloadSettingHelper INSTANCE = new DownloadSettingHelper();

    private DownloadSettingHelper() {
    }

    public static DownloadSettingRecord getDownloadSettingRecord() {
        DownloadSettingRecord record = DataSupport.findFirst(DownloadSettingRecord.class);
        if (record == null) {
            record = new DownloadSettingRecord();
            record.setPhotoDownloadState(1);
            record.setVideoDownloadState(1);
            // Per DownloadStatus, 1 is wifiAndCellular and 3 is closed, so photos and videos start
            // on both networks and files start off.
            record.setFileDownloadState(3);
            record.setPhotoAutoSaveState(true);
            record.setVideoAutoSaveState(true);
            record.save();
        }

        return record;
    }
}
