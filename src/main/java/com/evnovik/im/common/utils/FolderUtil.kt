package com.evnovik.im.common.utils

import com.evnovik.im.common.context.AppContextWrapper
import java.io.File

/**
 * The folders files are kept in. Media of chats lives under the app's external files folder
 * (<media>/image, video, audio, collection, Documents, download); backups and documents the user
 * opens from other apps go to the public Download folder. Each folder is created when asked for.
 */
object FolderUtil {
    private fun dir(parent: File, name: String): File = File(parent, name).apply { mkdirs() }

    @JvmStatic
    fun getMediaFileDir(): File {
        val context = AppContextWrapper.getApplicationContext()
        return (context.getExternalFilesDir(null) ?: context.filesDir).apply { mkdirs() }
    }

    private fun publicDir(): File {
        val context = AppContextWrapper.getApplicationContext()
        val download = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, "Download")
        return dir(download, "BlueBean")
    }

    @JvmStatic
    fun getImageFileDir(): File = dir(getMediaFileDir(), "image")

    @JvmStatic
    fun getVideoFileDir(): File = dir(getMediaFileDir(), "video")

    @JvmStatic
    fun getAudioFileDir(): File = dir(getMediaFileDir(), "audio")

    @JvmStatic
    fun getCollectionFileDir(): File = dir(getMediaFileDir(), "collection")

    @JvmStatic
    fun getDocumentFileDir(): File = dir(getMediaFileDir(), "Documents")

    @JvmStatic
    fun getDownloadFileDir(): File = dir(getMediaFileDir(), "download")

    /** Documents saved where the user can see them. */
    @JvmStatic
    fun getDocumentVisibleFileDir(): File = dir(publicDir(), "Documents")

    /** Where backups are written before they are zipped: inside the archives' folder, so clearing that clears both. */
    @JvmStatic
    fun getBackUpFileDir(): File = dir(getBackUpDir(), "backup")

    /** Where the backup archives are kept. */
    @JvmStatic
    fun getBackUpDir(): File = dir(publicDir(), "BackUp")

    @get:JvmName("imageFileDirValue")
    val imageFileDir: File get() = getImageFileDir()

    @get:JvmName("videoFileDirValue")
    val videoFileDir: File get() = getVideoFileDir()

    @get:JvmName("audioFileDirValue")
    val audioFileDir: File get() = getAudioFileDir()

    @get:JvmName("documentFileDirValue")
    val documentFileDir: File get() = getDocumentFileDir()

    @get:JvmName("documentVisibleFileDirValue")
    val documentVisibleFileDir: File get() = getDocumentVisibleFileDir()

    @get:JvmName("backUpFileDirValue")
    val backUpFileDir: File get() = getBackUpFileDir()

    @get:JvmName("backUpDirValue")
    val backUpDir: File get() = getBackUpDir()
}
