package com.evnovik.im.common.utils

import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.core.database.FavoriteRecord
import java.io.File

/**
 * Where a favorite's files are: the copies kept under the favorites folder (original, thumbnail,
 * video or document), or the server file when there is no copy.
 */
object FavoriteUtils {

    /** The server url of the favorite's file, "" when it has none. */
    fun getNetWorkUrl(record: FavoriteRecord): String {
        val sourceId = record.sourceId
        return if (!sourceId.isNullOrEmpty()) UpDownloadInterface.getImageUrl(sourceId) else record.image_path ?: ""
    }

    fun getThumbnail(record: FavoriteRecord): File =
        File(AttachmentManager.getFavoritePath(record.type ?: ""), AttachmentManager.getThumbnailPath(record.messageId ?: ""))

    fun getOriginal(record: FavoriteRecord): File = AttachmentManager.getFavoriteImgOriginalPath(record)

    fun getVideoFile(record: FavoriteRecord): File = AttachmentManager.getFavoriteVideoPath(record)

    /** The favorite's own file (its local_path, else the copy in the favorites folder), if it exists. */
    fun getLocalFile(record: FavoriteRecord): File? {
        val local = record.local_path
        if (!local.isNullOrEmpty() && File(local).exists()) return File(local)
        val copy = getVideoFile(record)
        return if (copy.exists()) copy else null
    }

    /** The path of the best local copy: the file itself, the original, then the thumbnail; null when there is none. */
    fun getLocalFilePath(record: FavoriteRecord): String? {
        getLocalFile(record)?.let { return it.absolutePath }
        val original = getOriginal(record)
        if (original.exists()) return original.absolutePath
        val thumbnail = getThumbnail(record)
        return if (thumbnail.exists()) thumbnail.absolutePath else null
    }

    /** What a picture favorite shows: a local copy when there is one, else the server url. */
    fun figurePath(record: FavoriteRecord): String = getLocalFilePath(record) ?: getNetWorkUrl(record)

    /** The footer of a favorite: who it came from and when it was saved. */
    fun getDescription(record: FavoriteRecord): String {
        val from = if (!record.groupName.isNullOrEmpty()) record.groupName else record.userName ?: ""
        return from + "  " + DateFormatHelper.formatDate(record.favoriteTimestamp, "yyyy-MM-dd")
    }
}
