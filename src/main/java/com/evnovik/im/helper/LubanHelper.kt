/*
 * luban first shrinks the file through compress. It then uploads the result with
 * UpDownloadInterface and turns the first returned file id into an image url for the callback.
 */
package com.evnovik.im.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.response.FileResponse
import com.lzy.okgo.model.Progress
import java.io.File
import java.io.FileOutputStream

/**
 * Compresses a picture (longest side at most 1280 px, JPEG) and uploads it to the file service; the
 * callback gets the uploaded picture's url. A picture that can't be decoded is uploaded as it is.
 */
object LubanHelper {
    private const val MAX_SIDE = 1280
    private const val QUALITY = 80

    interface Callback {
        fun onResult(result: String)
    }

    fun luban(path: String, callback: Callback) {
        val file = compress(File(path))
        UpDownloadInterface.uploadFile(UploadModel(file = file, isImage = true, sender = AppSharePre.getId()),
            object : UpDownloadInterface.OnUploadCallback {
                override fun onSuccess(result: ArrayList<FileResponse?>) {
                    // Only the first uploaded file is used, and an empty result calls nothing.
                    result.firstOrNull()?.let { callback.onResult(UpDownloadInterface.getImageUrl(it.id)) }
                }

                override fun onProgress(progress: Progress?) {
                }

                override fun onFailure(error: String?) {
                }
            })
    }

    private fun compress(source: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the size, without allocating pixels.
        BitmapFactory.decodeFile(source.path, bounds)
        var sample = 1
        // Doubles the sample until the longest side fits. For 4000×3000 the checks are 4000, 2000
        // and 1000, so sample is 4 and the decode is about 1000×750. A file that can't be read
        // leaves the sides at or below zero, so sample stays 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return source
        // The copy goes beside the source, so photo.png becomes luban_photo.jpg in the same
        // folder, replacing an earlier one of that name.
        val target = File(source.parentFile, "luban_" + source.nameWithoutExtension + ".jpg")
        FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return target
    }
}
