/*
 * Copies the local attachment of an image, video or file message into the favorites directory for
 * its type, and does nothing for other types or for paths that are null or missing on disk. It is
 * a Runnable, so UpDownloadCollectionHelper.copyFile can run it on its own thread. run reads the
 * message once and ends after the copies, with no result or callback.
 */
package com.evnovik.im.helper

import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.core.database.ChatCollectionMessage
import com.evnovik.im.core.model.MessageType

import java.io.File

/**
 * 将图片、视频、文件消息的本地文件复制到收藏目录
 */
internal class FavoriteFileCopier(private val chatMessage: ChatCollectionMessage) : Runnable {
    override fun run() {
        val messageType = chatMessage.type
        if (messageType == MessageType.IMAGE.type ||
            messageType == MessageType.VIDEO.type ||
            messageType == MessageType.FILE.type
        ) {
            // The destination directory depends only on the message type. Each copy below appends
            // a name built from messageId, or, for videos, the download file name.
            val path = AttachmentManager.getFavoritePath(chatMessage.type)
            if (messageType == MessageType.IMAGE.type) {
                val originalPath = chatMessage.local_path
                val thumbnailPath = chatMessage.image_path
                // When local_path and image_path name the same file, only one copy is made, named
                // by getOriginalPath, so the same file is not written twice.
                if (originalPath != null && originalPath == thumbnailPath) {
                    if (thumbnailPath != null && File(thumbnailPath).exists()) {
                        val file = AttachmentManager.getOriginalPath(chatMessage.messageId)
                        FileUtils.copyFile(thumbnailPath, path + File.separator + file)
                    }
                } else {
                    if (originalPath != null && File(originalPath).exists()) {
                        val file = AttachmentManager.getThumbnailPath(chatMessage.messageId)
                        FileUtils.copyFile(originalPath, path + File.separator + file)
                    }
                    if (thumbnailPath != null && File(thumbnailPath).exists()) {
                        val file = AttachmentManager.getOriginalPath(chatMessage.messageId)
                        FileUtils.copyFile(thumbnailPath, path + File.separator + file)
                    }
                }
            } else {
                val localPath = chatMessage.local_path
                // Video and file messages copy local_path only. A null or missing path skips the
                // copy without any error.
                if (localPath != null && File(localPath).exists()) {
                    if (messageType == MessageType.VIDEO.type) {
                        val file = AttachmentManager.getDownloadFileName(chatMessage)
                        FileUtils.copyFile(
                            localPath,
                            path + File.separator + file
                        )
                    } else {
                        // A plain file is stored under a messageId-based name that ends with the
                        // suffix getSuffix extracts from fileName, so it keeps its original
                        // extension.
                        val file = AttachmentManager.getFilePath(
                            chatMessage.messageId, AttachmentManager.getSuffix(
                                chatMessage.fileName
                            )
                        )
                        FileUtils.copyFile(localPath, path + File.separator + file)
                    }
                }
            }
        }
    }

}
