/*
 * Runs a two-step activity-result flow. The album or camera result comes back through the caller's
 * onActivityResult, which forwards it here, and a successful pick or shot then starts the crop
 * screen under UCrop.REQUEST_CROP. The crop result returns the same way and goes to the
 * CropHandler. The camera photo always goes to one fixed cache file, so a later shot overwrites an
 * earlier one, while each crop writes a new time-stamped file.
 */
package com.evnovik.im.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.evnovik.im.activity.CustomUCropActivity
import com.yalantis.ucrop.UCrop
import java.io.File

/**
 * Picks a picture from the album or the camera and crops it square (uCrop on the app's crop screen);
 * the screen's onActivityResult hands every result to [onActivityResult], which answers the cropped file.
 */
object PicCrop {
    private const val REQUEST_GALLERY = 0x101
    private const val REQUEST_CAMERA = 0x102

    interface CropHandler {
        fun handleCropResult(uri: Uri, requestCode: Int)
        fun handleCropError(data: Intent)
    }

    /**
     * External cache when available, else internal cache; the camera request and the later crop
     * both call this, so they resolve the same file.
     */
    private fun cameraFile(activity: Activity) = File(activity.externalCacheDir ?: activity.cacheDir, "avatar_camera.jpg")

    fun cropAvatarFromGallery(activity: Activity) {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        activity.startActivityForResult(intent, REQUEST_GALLERY)
    }

    fun cropAvatarFromCamera(activity: Activity) {
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority is configured to serve that directory.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileProvider", cameraFile(activity))
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Lets the camera app write the photo through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_CAMERA)
    }

    private fun crop(activity: Activity, source: Uri) {
        // The millisecond time stamp gives each crop its own file, so a result URI already handed
        // to the handler is not written over by the next crop.
        val output = Uri.fromFile(File(activity.cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg"))
        val intent = UCrop.of(source, output).withAspectRatio(1f, 1f).getIntent(activity)
        // setClass swaps the library's crop activity for the app's subclass while keeping the
        // extras that UCrop put into the intent.
        activity.startActivityForResult(intent.setClass(activity, CustomUCropActivity::class.java), UCrop.REQUEST_CROP)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity, handler: CropHandler) {
        when (requestCode) {
            // A cancelled pick, or a result without a data URI, ends the flow with no callback.
            REQUEST_GALLERY -> if (resultCode == Activity.RESULT_OK) data?.data?.let { crop(activity, it) }
            REQUEST_CAMERA -> if (resultCode == Activity.RESULT_OK) crop(activity, Uri.fromFile(cameraFile(activity)))
            UCrop.REQUEST_CROP -> when (resultCode) {
                // requestCode here is always UCrop.REQUEST_CROP, and that value is what the
                // handler receives.
                Activity.RESULT_OK -> data?.let { UCrop.getOutput(it) }?.let { handler.handleCropResult(it, requestCode) }
                UCrop.RESULT_ERROR -> data?.let { handler.handleCropError(it) }
            }
        }
    }
}
