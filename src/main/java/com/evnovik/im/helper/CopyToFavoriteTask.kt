/*
 * Copies a message's attachment files into the favorites folder for its type. It runs as a
 * Runnable, so the copy happens on whatever thread executes it. Only image, video and file
 * messages are handled, and any other type does nothing. For images, the thumbnail and the
 * original are copied under names built from the message id. For videos and files, the local file
 * is copied. A source path that is null or missing on disk is skipped without any error.
 */
package com.evnovik.im.helper

import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageType
import java.io.File

/**
 * The message is read only when run executes, so field changes made before the thread starts are
 * seen by the copy.
 */
internal class CopyToFavoriteTask(private val chatMessage: ChatMessage) : Runnable {

    override fun run() {
        val type = chatMessage.type
        // Any other message type returns without touching the favorites folder and without
        // reporting anything.
        if (type == MessageType.IMAGE.type || type == MessageType.VIDEO.type || type == MessageType.FILE.type) {
            // Each target below is this type-specific favorites folder, then File.separator, then
            // a generated name, so images, videos and files land in separate folders.
            val filePath: String = AttachmentManager.getFavoritePath(chatMessage.type)
            if (type == MessageType.IMAGE.type) {
                val thumbnailFile = chatMessage.local_path
                val imageFile = chatMessage.image_path

                // 缩略图和原图是同一个文件时只复制原图
                if (thumbnailFile != null && thumbnailFile == imageFile) {
                    val originalFile = chatMessage.image_path
                    if (originalFile != null && File(originalFile).exists()) {
                        val newImageFileName: String =
                            AttachmentManager.getOriginalPath(chatMessage.messageId)
                        FileUtils.copyFile(
                            originalFile,
                            filePath + File.separator + newImageFileName
                        )
                    }
                } else {
                    // The thumbnail and the original are copied independently. For example, if
                    // local_path is set and exists but image_path is null, only the thumbnail is
                    // copied.
                    if ((thumbnailFile != null) && File(thumbnailFile).exists()) {
                        val newThumbnailFileName: String =
                            AttachmentManager.getThumbnailPath(chatMessage.messageId)
                        FileUtils.copyFile(
                            thumbnailFile,
                            filePath + File.separator + newThumbnailFileName
                        )
                    }
                    if ((imageFile != null) && File(imageFile).exists()) {
                        val newImageFileName: String =
                            AttachmentManager.getOriginalPath(chatMessage.messageId)
                        FileUtils.copyFile(
                            imageFile,
                            filePath + File.separator + newImageFileName
                        )
                    }
                }
            } else {
                val fileName = chatMessage.local_path
                if (fileName != null && File(fileName).exists()) {
                    // A video keeps the download file name derived from the whole message. A plain
                    // file gets a name built from the message id plus the suffix of its original
                    // fileName.
                    if (type == MessageType.VIDEO.type) {
                        val newVideoFileName: String =
                            AttachmentManager.getDownloadFileName(chatMessage)
                        FileUtils.copyFile(
                            fileName,
                            filePath + File.separator + newVideoFileName
                        )
                    } else {
                        val newFileName: String = AttachmentManager.getFilePath(
                            chatMessage.messageId,
                            AttachmentManager.getSuffix(
                                chatMessage.fileName
                            )
                        )
                        FileUtils.copyFile(
                            fileName,
                            filePath + File.separator + newFileName
                        )
                    }
                }
            }
        }
    }
}
