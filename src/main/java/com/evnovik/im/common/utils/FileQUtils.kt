/*
 * Copies local files into MediaStore entries on Android Q and later, and saves bitmaps as JPEG. An
 * insert method first creates an entry and returns its Uri, which copyQToSDFile or copyQToSDFile2
 * then fills by streaming a local file into it. deleteSDFile removes an entry by its Uri. The
 * insert methods return null below Q. The copy methods return false instead of throwing when the
 * Uri is null, the file is missing or an I/O error occurs.
 */
package com.evnovik.im.common.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.core.utils.MediaFileUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileQUtils {


    /**
     * Copies everything from [ins] to [os] and closes both streams.
     *
     * @return true if the whole input was copied
     */
    private fun copyFileWithStream(os: OutputStream?, ins: InputStream?): Boolean {
        // If either stream is missing, the copy counts as failure and nothing is closed.
        if (null == os || null == ins) {
            return false
        }
        try {
            val buffer = ByteArray(1444)
            var len: Int
            // Reads until read returns -1 and writes only the len bytes actually filled, since the
            // last chunk is usually shorter than the buffer.
            while (ins.read(buffer).also { len = it } != -1) {
                os.write(buffer, 0, len)
                os.flush()
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // Both streams are closed whether the copy succeeded or threw, and an IOException from
            // close is printed, not rethrown.
            try {
                os.close()
                ins.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Reached only after an IOException during the copy.
        return false
    }

    /**
     * copy sd file to android Q
     *
     * @param srcFilepath sd file path
     * @param uri         target uri
     * @return true copy success ,false  fail
     */
    fun copyQToSDFile(context: Context, srcFilepath: String?, uri: Uri?): Boolean {
        if (null == uri) {
            return false
        }
        val resolver = context.contentResolver
        var output: OutputStream? = null
        var input: FileInputStream? = null
        try {
            // openOutputStream can return null for a Uri that the provider cannot open, which is
            // reported as failure.
            output = resolver.openOutputStream(uri)
            if (null == output) {
                return false
            }
            // A null path throws NullPointerException here, which the catch below turns into a
            // false result.
            val file = File(srcFilepath!!)
            if (!file.exists()) {
                return false
            }
            input = FileInputStream(file)
            val result = copyFileWithStream(output, input)
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This also closes the streams on early returns and on exceptions thrown before
            // copyFileWithStream runs.
            try {
                input?.close()
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * copy sd file to android Q, same as [copyQToSDFile]
     *
     * @param dstFilepath sd file path that is read
     * @param uri         target uri
     * @return true copy success ,false  fail
     */
    fun copyQToSDFile2(context: Context, dstFilepath: String?, uri: Uri?): Boolean {
        if (null == uri) {
            return false
        }
        val resolver = context.contentResolver
        var output: OutputStream? = null
        var input: FileInputStream? = null
        try {
            output = resolver.openOutputStream(uri)
            if (null == output) {
                return false
            }
            // Here, too, a null path ends in a false result through the catch block.
            val file = File(dstFilepath!!)
            if (!file.exists()) {
                return false
            }
            input = FileInputStream(file)
            val result = copyFileWithStream(output, input)
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * 删除sd文件 in android Q
     */
    fun deleteSDFile(context: Context, contentUri: Uri?) {
        val resolver = context.contentResolver
        // A null contentUri throws NullPointerException to the caller, and the returned row count
        // is discarded.
        resolver.delete(contentUri!!, null, null)
    }


    /**
     * 插入文件到媒体数据库
     *
     * @return null below Android Q
     */
    fun insertFileIntoMediaStore(
        context: Context,
        fileName: String,
        fileType: String
    ): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null
        }
        val resolver = context.contentResolver
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, fileType)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/XiaoLanDou")
        val localUri: Uri
        // Uses the external Downloads collection when shared storage is mounted, and the internal
        // one otherwise.
        localUri =
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) MediaStore.Downloads.EXTERNAL_CONTENT_URI else MediaStore.Downloads.INTERNAL_CONTENT_URI
        // insert can return null, and the caller receives that null unchanged.
        return resolver.insert(localUri, values)
    }


    fun insertImageFileIntoMediaStore(
        imageName: String,
        mimeType: String?
    ): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null
        }
        var mimeType = mimeType
        // A null or empty MIME type is looked up from the file name; if that lookup yields null,
        // the !! below throws NullPointerException.
        if (mimeType == null || mimeType.isEmpty()) {
            mimeType = MediaFileUtil.getMimeType(imageName)
        }
        val context = AppContextWrapper.getApplicationContext()
        val resolver = context.contentResolver
        val values = ContentValues()
        val localUri: Uri
        // Any type containing "image" goes to Images under Pictures, and every other type goes to
        // Video under Movies; for example, image/png lands in Images and video/mp4 in Video.
        if (mimeType!!.contains("image")) {
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName)
            values.put(MediaStore.Images.Media.DESCRIPTION, imageName)
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/XiaoLanDou")
            localUri =
                if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.INTERNAL_CONTENT_URI
        } else {
            values.put(MediaStore.Video.Media.DISPLAY_NAME, imageName)
            values.put(MediaStore.Video.Media.DESCRIPTION, imageName)
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType)
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/XiaoLanDou")
            localUri =
                if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.INTERNAL_CONTENT_URI
        }
        return resolver?.insert(localUri, values)
    }

    /**
     * 保存签名结果
     *
     * @return path of the saved JPEG
     */
    fun saveSignImageBox(bitmap: Bitmap, imgPath: String? = null): String {
        // The path comes from CompatUtil.getImageFileName and is also what this method returns.
        val fileIcon = CompatUtil.getImageFileName(imgPath)
        val bos = FileOutputStream(fileIcon)
        // JPEG at quality 90; nothing here catches exceptions, so failures to open or write the
        // file reach the caller.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
        bos.flush()
        bos.close()
        return fileIcon
    }
}
