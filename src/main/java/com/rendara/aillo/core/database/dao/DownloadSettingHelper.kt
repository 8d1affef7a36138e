/*
 * Returns the stored download settings, creating and saving defaults on first use.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.DownloadSettingRecord

import org.litepal.crud.DataSupport

object DownloadSettingHelper {

    /**
     * Never returns null. The first time it finds no row, it saves photo and video state 1, file
     * state 3, and auto-save on for both photos and videos.
     */
    fun getDownloadSettingRecord(): DownloadSettingRecord? {
        var record = DataSupport.findFirst(DownloadSettingRecord::class.java)
        if (record == null) {
            record = DownloadSettingRecord()
            record.photoDownloadState = 1
            record.videoDownloadState = 1
            record.fileDownloadState = 3
            // 自动保存到相册
            record.photoAutoSaveState = true//图片给自动保存到相册
            record.videoAutoSaveState = true//自动保存到相册
            record.save()
        }
        return record
    }
}
