package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

/**
 * Automatic download per kind of media (values of DownloadStatus: 1 Wi-Fi and cellular, 2 Wi-Fi,
 * 3 closed), and whether received photos and videos are saved to the gallery. One row.
 */
class DownloadSettingRecord(
    var photoDownloadState: Int = 0,
    var videoDownloadState: Int = 0,
    var fileDownloadState: Int = 0,
    var isPhotoAutoSaveState: Boolean = false,
    var isVideoAutoSaveState: Boolean = false
) : DataSupport()
