/*
 * Stores chat backups as JSON text files under dir, bundles them into a password-protected zip in
 * fileDir, and unpacks a downloaded recovery zip back into dir. The write* and read* pairs share
 * fixed file names, so a file written by one is found by the other. copyFile stages attachments
 * into a "files" subfolder, and zipFolder packs that subfolder after the text files. unzip and
 * zipFolder derive the zip password the same way from the current user id. Most paths are
 * recomputed on each access, so they follow the current id.
 */
package com.evnovik.im.common.utils

import android.os.Environment

import com.alibaba.fastjson.JSON
import com.leo618.zip.IZipCallback
import com.leo618.zip.ZipManager
import com.evnovik.im.core.database.CallLog
import com.evnovik.im.core.model.BackUpConversation
import com.evnovik.im.core.model.BackUpMessage
import com.evnovik.im.core.model.DownloadModel

import java.io.File
import java.util.ArrayList

object BackUtils {

    /**
     * Both folders are resolved once, when the object is first used, and are not refreshed from
     * FolderUtil afterwards.
     */
    var dir = File(FolderUtil.backUpFileDir.absolutePath)

    var fileDir = File(FolderUtil.backUpDir.absolutePath)

    private fun writeToSDCard(content: String, fileName: String): File? {
        val state = Environment.getExternalStorageState()
        // When external storage is not mounted, nothing is written and null is returned, and the
        // write* callers discard that result.
        if (Environment.MEDIA_MOUNTED == state) {
            dir.mkdirs()
            val file = File(dir, fileName)
            // Deletes any earlier backup of the same name so the new content replaces it instead
            // of mixing with it.
            if (file.exists()) {
                file.delete()
            }
            return FileUtils.writeFile(content.toByteArray(), file.absolutePath)
        }
        return null
    }

    fun writeMessage(content: String) {
        writeToSDCard(content, MESSAGE)
    }

    fun readMessage(): List<BackUpMessage>? {
        val text = FileUtils.readTextFile(messageFilePath.absolutePath)
        // A missing or empty file gives null rather than an empty list.
        return if (!text.isNullOrEmpty()) {
            // Malformed JSON is logged and also turned into null, so callers cannot tell it apart
            // from a missing file.
            try {
                JSON.parseArray(text, BackUpMessage::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        } else {
            null
        }
    }

    fun writeConversation(content: String) {
        writeToSDCard(content, CONVERSATION)
    }

    fun readConversation(): List<BackUpConversation>? {
        val text = FileUtils.readTextFile(conversationFilePath.absolutePath)
        return if (!text.isNullOrEmpty()) {
            try {
                JSON.parseArray(text, BackUpConversation::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        } else {
            null
        }
    }

    fun writeCallLog(content: String) {
        writeToSDCard(content, CALL_LOG)
    }

    fun readCallLog(): List<CallLog>? {
        val text = FileUtils.readTextFile(callLogFilePath.absolutePath)
        return if (!text.isNullOrEmpty()) {
            JSON.parseArray(text, CallLog::class.java)
        } else {
            null
        }
    }

    fun copyFile(oldFilePath: String, newFileName: String) {
        if (!filesFolder.exists()) {
            filesFolder.mkdirs()
        }
        val file = File(filesFolder, newFileName)
        // When the target path is already a directory, the copy is skipped.
        if (!file.isDirectory) {
            CompatUtil.copyFileTo(oldFilePath, file.absolutePath)
        }
    }

    /**
     * Copies a staged file out of the "files" folder to newFilePath, creating its parent folders
     * first. A name that is not staged is ignored.
     */
    fun moveFile(oldFileName: String, newFilePath: String) {
        val file = File(filesFolder.absolutePath, oldFileName)
        val newFile = File(newFilePath)
        val dir = File(newFile.parent)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        if (file.exists()) {
            CompatUtil.copyFileTo(file.absolutePath, newFilePath)
        }
    }

    fun zipFolder(zipCallback: IZipCallback) {
        // The same key is derived in unzip, so an archive opens only for the same user id.
        val key = MD5Util.md5Encode(AppSharePre.getId() + "xiaolandou")
        val fileList = ArrayList<File>()
        if (messageFilePath.exists()) {
            fileList.add(messageFilePath)
        }
        if (callLogFilePath.exists()) {
            fileList.add(callLogFilePath)
        }
        if (conversationFilePath.exists()) {
            fileList.add(conversationFilePath)
        }
        if (!filesFolder.exists()) {
            filesFolder.mkdirs()
        }

        // First pass: zips only the text files that exist. The inner listener does not pass
        // onStart on, but forwards progress.
        ZipManager.zip(fileList, backUpFileZip.absolutePath, key, object : IZipCallback {
            override fun onStart() {
            }

            override fun onProgress(progress: Int) {
                zipCallback.onProgress(progress)
            }

            // A failed first pass is reported as false, and the second pass never runs.
            override fun onFinish(success: Boolean) {
                if (!success) {
                    zipCallback.onFinish(false)
                    return
                }
                // Second pass: passes the caller's callback straight through, so the caller's
                // final onFinish reflects the attachment zip.
                ZipManager.zip(filesFolder.absolutePath, backUpFileZip.absolutePath, key, zipCallback)
            }
        })
    }

    /**
     * Extracts into dir, where the read* methods look, so they return the restored data once it
     * completes.
     */
    fun unzip(zipCallback: IZipCallback) {
        FileUtils.unzip(
            recoveryPath.absolutePath,
            dir.absolutePath,
            MD5Util.md5Encode(AppSharePre.getId() + "xiaolandou"),
            zipCallback
        )
    }

    /**
     * Points at the same folder and file name as recoveryPath, so the downloaded archive is the
     * one unzip opens.
     */
    fun getRecoveryDownload(id: Long): DownloadModel {
        return DownloadModel(false, id, fileDir.absolutePath, "Recovery_${AppSharePre.getId()}.zip")
    }

    val conversationFilePath: File
        get() = File(dir, CONVERSATION)
    val callLogFilePath: File
        get() = File(dir, CALL_LOG)
    val messageFilePath: File
        get() = File(dir, MESSAGE)
    private val filesFolder: File
        get() = File(dir.toString() + File.separator + "files")
    val backUpFileZip: File
        get() = File(fileDir, "${AppSharePre.getId()}.zip")
    val recoveryPath: File
        get() = File(fileDir, "Recovery_${AppSharePre.getId()}.zip")
    const val CONVERSATION = "conversation.txt"
    const val CALL_LOG = "callLog.txt"
    const val MESSAGE = "message.txt"

    /**
     * Deletes fileDir, which holds the backup and recovery zips.
     */
    fun clearFile() {
        FileUtils.deleteDir(fileDir)
    }
}
