/*
 * Copies the files a chat message points to into the app's own image, video and document folders.
 * It also gathers files from a fixed set of storage folders for listing, and reads a thumbnail
 * frame, size and duration from a video. copyMessageFile drives the copying: it decides which of
 * the message's paths to copy, and sends each one through copyFile, which names the new file from
 * the message type. getTFileList combines getAFolderPath, which keeps only folders that exist,
 * with getFileList, which lists each one. No state is kept between calls, so every method works
 * only on its arguments and the file system.
 */
package com.evnovik.im.helper

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.FolderUtil
import com.evnovik.im.common.utils.GlideApp
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.RecentModel

import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.util.Collections
import java.util.UUID

object FileHelper {

    /**
     * Copies file under a fresh name whose prefix and folder depend on the message type. For
     * example, an image message gets "IMG_" plus a random UUID plus whatever CompatUtil.getName
     * returns for the source path, placed in the image folder. A type not listed here copies
     * nothing and returns null, and callers then leave the path unchanged. The result of
     * copyFileTo is not checked, so a non-null return does not prove the copy happened.
     */
    private fun copyFile(
        message: ChatMessage, file: File, isCopy: Boolean = false,
    ): File? {
        var newFile: File? = null
        val uuid = UUID.randomUUID().toString()
        val path = file.absolutePath
        val suffix = CompatUtil.getName(path)
        // AUDIO and FILE go to the document folder, while IMAGE and COLLECTION go to the image
        // folder.
        if (message.type == MessageType.FILE.type) {
            newFile = File(FolderUtil.getDocumentFileDir(), "FILE_" + uuid + suffix)
        } else if (message.type == MessageType.AUDIO.type) {
            newFile = File(FolderUtil.getDocumentFileDir(), "AUDIO_" + uuid + suffix)
        } else if (message.type == MessageType.IMAGE.type) {
            newFile = File(FolderUtil.getImageFileDir(), "IMG_" + uuid + suffix)
        } else if (message.type == MessageType.COLLECTION.type) {
            newFile = File(FolderUtil.getImageFileDir(), "COL_" + uuid + suffix)
        } else if (message.type == MessageType.VIDEO.type) {
            // isCopy is passed as true only for frame images, so a video's frame lands in the
            // image folder while the video itself goes to the video folder.
            newFile = if (isCopy) {
                File(FolderUtil.getImageFileDir(), "VID_" + uuid + suffix)
            } else {
                File(FolderUtil.getVideoFileDir(), "VID_" + uuid + suffix)
            }
        }
        newFile?.let {
            CompatUtil.copyFileTo(file.absolutePath, it.absolutePath)
        }
        return newFile
    }

    /**
     * Builds six candidate folders: the public Download folder, two app document paths, a crash
     * folder under the external cache and two download folders of another messaging app. It
     * returns, in that order, only those that exist right now.
     */
    private fun getAFolderPath(context: Context): MutableList<String> {
        val wechatFolder = Environment.getExternalStorageDirectory().absolutePath
        val downloadPath = wechatFolder + File.separator + "Download"
        val tFilePath = Constants.DOCUMENT_FILE_PATH
        val aFilePath = FolderUtil.getDocumentVisibleFileDir().absolutePath
        val aFilePath2 =
            context.externalCacheDir?.path + File.separator + "crash" + File.separator
        val wechatPath =
            wechatFolder + File.separator + "Tencent" + File.separator + "MicroMsg" + File.separator + "Download"
        val aFilePathWeChat =
            wechatFolder + File.separator + "Android" + File.separator + "data" + File.separator + "com.tencent.mm" + File.separator + "MicroMsg" + File.separator + "Download"
        val basePaths: MutableList<String> =
            arrayListOf(
                downloadPath, tFilePath, aFilePath2,
                wechatPath, aFilePath, aFilePathWeChat
            )
        val resultList = mutableListOf<String>()
        for (p in basePaths) {
            if (File(p).exists()) {
                resultList.add(p)
            }
        }
        return resultList
    }

    /**
     * Lists only the direct children of one folder that pass fileFilter, skipping subfolders
     * without descending into them.
     */
    private fun getFileList(path: String, fileFilter: FileFilter): MutableList<RecentModel.File> {
        // listFiles returns null when the path is missing, is not a folder or cannot be read, so
        // those cases yield an empty list instead of an error.
        val files = File(path).listFiles(fileFilter) ?: return mutableListOf()
        val fileList = mutableListOf<RecentModel.File>()
        for (file in files) {
            if (file.isDirectory) {
                continue
            }
            fileList.add(RecentModel.File(file))
        }
        Collections.sort(fileList, FileComparator())
        return fileList
    }

    /**
     * Mutates message in place so that its media paths point at app-owned copies, and returns
     * nothing.
     */
    fun copyMessageFile(message: ChatMessage?) {
        // Only the type strings "Image" and "Video" are handled, so any other message, or null, is
        // left untouched.
        if ((message?.type == "Image" || message?.type == "Video") && message != null) {
            // When both paths name the same file, one copy is made and both fields are set to it,
            // which avoids two duplicate copies. Two null paths also compare equal, and the empty
            // check below then does nothing.
            if (message?.let { it.local_path == it.image_path } == true) {
                if (!message.image_path.isNullOrEmpty()) {
                    val messageFile = File(message.image_path)
                    if (messageFile.exists()) {
                        val newMessageFile = copyFile(message, messageFile)
                        newMessageFile?.let {
                            message.image_path = it.absolutePath
                            message.local_path = it.absolutePath
                        }
                    }
                }
            } else {
                // The paths differ here, so each one is copied on its own, without the exists()
                // check used in the branch above.
                if (!message.local_path.isNullOrEmpty()) {
                    val localFile = File(message.local_path)
                    val newLocalFile = copyFile(message, localFile)
                    newLocalFile?.let {
                        message.local_path = it.absolutePath
                    }
                }
                if (!message.image_path.isNullOrEmpty()) {
                    val messageFile = File(message.image_path)
                    val newMessageFile = copyFile(message, messageFile)
                    newMessageFile?.let {
                        message.image_path = it.absolutePath
                        // For an image whose local path is still null, the local path falls back
                        // to the copied image path so both fields are filled.
                        if (message.type == MessageType.IMAGE.type) {
                            if (message.local_path == null) {
                                message.local_path = message.image_path
                            }
                        }
                    }
                }
            }
            // measureInfo holds a MeasureModel as JSON. A local frame file is copied, and both the
            // JSON and image_path are rewritten to point at the copy.
            if (!message.measureInfo.isNullOrEmpty()) {
                // Any failure while parsing, copying or downloading is printed and swallowed, and
                // changes made before the failure stay on the message.
                try {
                    val measureModel =
                        JSON.parseObject(message.measureInfo, MeasureModel::class.java)
                    if (!TextUtils.isEmpty(measureModel.frameUrl)) {
                        val frameUrlFile = File(measureModel.frameUrl)
                        if (frameUrlFile.exists()) {
                            val newMessageFile = copyFile(message, frameUrlFile, true)
                            newMessageFile?.let {
                                measureModel.frameUrl = it.absolutePath
                                message.measureInfo = JSON.toJSONString(measureModel)
                                message.image_path = it.absolutePath
                            }
                        }
                        val frameUrl = measureModel.frameUrl
                        // A remote frame is fetched only when image_path is still empty.
                        // submit().get() blocks the calling thread until the download finishes.
                        if (frameUrl.startsWith("http")) {
                            if (message.image_path.isNullOrEmpty()) {
                                val mFile: File =
                                    GlideApp.with(AppContextWrapper.getApplicationContext())
                                        .downloadOnly().load(measureModel.frameUrl)
                                        .submit().get()
                                message.image_path = mFile.absolutePath
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Merges the files of every existing candidate folder into one list, so the per-folder
     * FileComparator order is replaced by the FileTimeComparator order.
     */
    fun getTFileList(context: Context, fileFilter: FileFilter): MutableList<RecentModel.File> {
        val beatList = mutableListOf<RecentModel.File>()
        getAFolderPath(context).forEach { path ->
            beatList.addAll(getFileList(path, fileFilter))
        }
        Collections.sort(beatList, FileTimeComparator())
        return beatList
    }

    /**
     * 获取视频中某一帧的图片
     * @param videoPath
     * @param framePath 视频帧路径
     */
    @Throws(IOException::class)
    fun getVideoAtTimePath(videoPath: String, framePath: String?): MeasureModel {
        // The model is returned even after a failure, holding only the fields set before it.
        val measureInfo = MeasureModel()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val bitmap: Bitmap? =
                retriever.frameAtTime //获得视频第一帧的Bitmap对象
            // If no frame could be decoded, the size falls back to 1080 by 1920.
            measureInfo.width = bitmap?.width ?: 1080
            measureInfo.height = bitmap?.height ?: 1920
            // A null framePath throws here and is caught below, which leaves the model with only
            // width and height set.
            val frameUrl = PhotoBitmapUtils.savePhoto(bitmap, File(framePath).absolutePath, 50)
            measureInfo.frameUrl = frameUrl

            val duration: String = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The metadata duration is in milliseconds and is truncated to whole seconds, so
            // "12345" becomes 12. A missing or non-numeric value throws and is caught, which
            // leaves duration at its default.
            measureInfo.duration = duration.toLong() / 1000
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Releasing in finally frees the retriever whether extraction succeeded or failed.
            retriever.release()
        }
        return measureInfo
    }
}
