/*
 * Copies files between content Uris, file paths, app folders and the system album, using one code
 * path on Android Q and later and another on older releases. Every public copy method resolves a
 * target path, often through getFile, and then hands the source and target to copyAndConvert or a
 * FileUtils copy. getFile picks a folder by CompatType and, when no name is given, builds a random
 * name that keeps the source's extension. The version check is made on each call through compat,
 * so no state is held between calls.
 */
package com.evnovik.im.common.utils

import android.content.Context
import android.net.Uri

import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.ext.copyAndConvert
import com.evnovik.im.common.ext.getName
import com.evnovik.im.common.ext.getType

import java.io.File
import java.util.Locale
import java.util.UUID

/**
    版本兼容相关适配类
 */
object CompatUtil {

    /**
     * Runs exactly one of the two actions, picked by OSUtils.isAndroidQ on each call.
     */
    private fun compat(android10Action: () -> Unit, legacyAction: () -> Unit) {
        if (OSUtils.isAndroidQ) {
            android10Action.invoke()
        } else {
            legacyAction.invoke()
        }
    }

    /**
     * The result uses the caller's fileName as is when given; ext is only used in the generated
     * name, e.g. an image Uri ending "photo.jpg" with null fileName gives
     * imageFileDir/image_<uuid>.jpg.
     */
    private fun getFile(type: CompatType, uri: Uri, fileName: String?): File {
        val uuid = UUID.randomUUID().toString()
        // For content Uris the display name is read on Q, while older releases first try the
        // resolved path's name and fall back to the Uri's name on null or exception.
        val ext = if (PictureMimeType.isContent(uri.toString())) {
            // This local shadows the parameter only inside this branch; the when below reads the
            // parameter.
            var fileName: String? = ""
            compat(
                {
                    fileName = getName(uri.getName())
                },
                {
                    fileName = try {
                        FileUtils.getPathByUri4kitkat(AppContextWrapper.getApplicationContext(), uri)?.let {
                            File(it).name
                        } ?: uri.getName()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        uri.getName()
                    }

                })
            getName(fileName!!)

        } else {
            // Outside content Uris the extension comes from the given name, or else from the
            // resolved path.
            fileName?.let { getName(it) }
                ?: getName(FileUtils.getPathByUri4kitkat(AppContextWrapper.getApplicationContext(), uri))
        }
        // Document goes to the visible document folder; any other type, such as File, goes to the
        // private document folder.
        return when (type) {
            CompatType.Image -> File(
                FolderUtil.imageFileDir,
                fileName ?: "image_${uuid}${ext}"
            )
            CompatType.Video -> File(
                FolderUtil.videoFileDir,
                fileName ?: "video_${uuid}${ext}"
            )
            CompatType.Audio -> File(
                FolderUtil.audioFileDir,
                fileName ?: "audio_${uuid}${ext}"
            )
            CompatType.Document -> File(
                FolderUtil.documentVisibleFileDir,
                fileName ?: "document_${uuid}${ext}"
            )
            else -> File(
                FolderUtil.documentFileDir,
                fileName ?: "file_${uuid}${ext}"
            )
        }
    }

    /**
     * Wraps oldPath as a file Uri for the Q route; older releases copy path to path directly.
     */
    fun copyFileTo(oldPath: String, newPath: String) {
        val sourceUri = Uri.fromFile(File(oldPath))
        compat(
            {
                copyAndConvert(sourceUri, getContext(), newPath)
            },
            {
                FileUtils.copyFile(oldPath, newPath)
            }
        )
    }

    /***
     * 保存文件到系统图库
     */
    fun copyFileToAlbum(source: String, width: Int?, height: Int?, isImage: Boolean = true): String {
        // Null width or height counts as 0, so the album name is still built.
        val fileName = if (isImage) {
            getImageFileName(source, width ?: 0, height ?: 0)
        } else {
            getVideoFileName(source, width ?: 0, height ?: 0)
        }
        copyFileToAlbum(source, fileName)
        // Returns the path from getImageFileCache for the built name, not a path taken from the
        // copy.
        return FileUtils.getImageFileCache(fileName).absolutePath
    }

    fun copyFileToAudio(source: Uri, fileName: String? = null): File {
        return copyAndConvert(
            source,
            getContext(),
            getFile(CompatType.Audio, source, fileName).absolutePath
        )
    }

    fun copyFileToDocument(source: Uri, fileName: String? = null): File {
        return copyAndConvert(
            source,
            getContext(),
            getFile(CompatType.File, source, fileName).absolutePath
        )
    }

    fun copyFileToDocumentVisible(source: Uri, absolute: String): File {
        // Only the last segment of absolute is kept, and getFilePath then moves it to a free path.
        val filePath = getFile(CompatType.Document, source, File(absolute).name).absolutePath
        return copyAndConvert(source, getContext(), getFilePath(filePath))
    }

    fun copyFileToImage(source: Uri, fileName: String? = null): File {
        return copyAndConvert(
            source,
            getContext(),
            getFile(CompatType.Image, source, fileName).absolutePath
        )
    }

    fun copyFileToPrivatePath(type: CompatType, source: Uri, fileName: String? = null): File {
        return copyAndConvert(
            source,
            getContext(),
            getFile(type, source, fileName).absolutePath
        )
    }

    fun copyFileToPrivatePathCustomize(source: Uri, path: String): File {
        return copyAndConvert(
            source,
            getContext(),
            path
        )
    }

    fun copyFileToVideo(source: Uri, fileName: String? = null): File {
        return copyAndConvert(
            source,
            getContext(),
            getFile(CompatType.Video, source, fileName).absolutePath
        )
    }

    fun getContext(): Context {
        return AppContextWrapper.getApplicationContext()
    }

    /**
     * Same name lookup as in getFile, without taking the extension.
     */
    fun getFileName(uri: Uri): String {
        var fileName = ""
        compat({
            fileName = uri.getName()
        }, {
            fileName = try {
                FileUtils.getPathByUri4kitkat(AppContextWrapper.getApplicationContext(), uri)?.let {
                    File(it).name
                } ?: uri.getName()
            } catch (e: Exception) {
                e.printStackTrace()
                uri.getName()
            }
        })
        return fileName
    }

    /**
     * Feeds each copy name back in until it names a file that does not exist yet.
     */
    fun getFilePath(filePath: String): String {
        return if (File(filePath).exists()) {
            getFilePath(FileUtils.getCopyNameFromOriginal(filePath))
        } else {
            filePath
        }
    }

    fun getImageFileName(path: String, width: Int?, height: Int?): String {
        var fileName = StringUtils.getEncryptionValue(path, width ?: 0, height ?: 0)
        // The suffix runs from the last '.' in path, so path must contain a dot or
        // substring(-1) throws.
        val pictureName = path.substring(path.lastIndexOf("."))
        fileName = "IMG_" + fileName.uppercase(
            Locale.getDefault()
        ) + pictureName
        return fileName
    }

    /**
     * Returns everything from the first dot, so "a.tar.gz" gives ".tar.gz"; a name without a dot
     * comes back whole.
     */
    fun getName(fileName: String): String {
        return if (fileName.indexOf(".") != -1)
            fileName.substring(fileName.indexOf("."))
        else
            fileName
    }

    fun getVideoFileName(path: String, width: Int?, height: Int?): String {
        var fileName = StringUtils.getEncryptionValue(path, width ?: 0, height ?: 0)
        // Takes the suffix from the last dot exactly as getImageFileName does, so path needs a dot
        // here too.
        val pictureName = path.substring(path.lastIndexOf("."))
        fileName = "VID_" + fileName.uppercase(
            Locale.getDefault()
        ) + pictureName
        return fileName
    }

    /**
     * Gives a full path in imageFileDir with a random .jpeg name when no name is passed.
     */
    fun getImageFileName(fileName: String? = null): String {
        val uuid = UUID.randomUUID().toString()
        return File(
            FolderUtil.imageFileDir,
            fileName ?: "image_${uuid}.jpeg"
        ).absolutePath
    }

    private fun copyFileToAlbum(source: String, fileName: String? = null) {
        val sourceUri = Uri.fromFile(File(source))
        // On Q the file is written through a MediaStore entry named fileName or the source's own
        // name; older releases copy through copyFileToAlbumV21.
        compat({
            copyAndConvert(
                sourceUri,
                getContext(),
                FileQUtils.insertImageFileIntoMediaStore(
                    fileName ?: sourceUri.getName(),
                    sourceUri.getType()
                )
            )
        }, {
            FileUtils.copyFileToAlbumV21(File(source), fileName)
        })
    }
}
