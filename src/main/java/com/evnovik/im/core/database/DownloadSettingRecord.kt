package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

/**
 * Automatic download per kind of media (values of DownloadStatus: 1 Wi-Fi and cellular, 2 Wi-Fi,
 * 3 closed), and whether received photos and videos are saved to the gallery. One row. The two
 * flags are boxed, so an update writes false too (LitePal skips a field at its type's default).
 */
class DownloadSettingRecord(
    var photoDownloadState: Int = 0,
    var videoDownloadState: Int = 0,
    var fileDownloadState: Int = 0,
    var isPhotoAutoSaveState: Boolean? = false,
    var isVideoAutoSaveState: Boolean? = false
) : DataSupport()
