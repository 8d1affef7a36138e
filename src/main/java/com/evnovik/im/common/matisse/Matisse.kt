/*
 * Callers use it in order: from wraps an Activity or a Fragment, choose returns a SelectionCreator
 * holding the media types, and forResult launches an ACTION_PICK intent. The caller then passes
 * the answered Intent to obtainItemResult. That method collects the URIs and asks the content
 * resolver for each one's MIME type. It copies pictures and videos into private storage and builds
 * one Item per file; videoItem reads a video's metadata and frame.
 */
package com.evnovik.im.common.matisse

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.CompatType
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.FolderUtil
import com.evnovik.im.common.utils.PhotoBitmapUtils
import java.io.File

/**
 * Stand-in for the vendored media picker (its gallery screen is not in the repository): picking
 * pictures and videos from the device for a message or a trend, through the device's gallery
 * (the media store) for the chosen media types, which answers the media store's own content URIs
 * (their `_data` is the file's path); the picked files are copied into the app's
 * folders when the result is read (obtainItemResult), a video with a frame picture of its start.
 */
class Matisse private constructor(private val activity: Activity?, private val fragment: Fragment?) {

    class SelectionCreator internal constructor(private val matisse: Matisse, private val mimeTypes: Set<MimeType>) {
        private var maxSelectable = 1
        private var videoIsSingle = false

        fun countable(countable: Boolean) = this

        fun maxOriginalSize(size: Int) = this

        fun originalEnable(enable: Boolean) = this

        fun theme(themeId: Int) = this

        fun crypto(crypto: Boolean) = this

        fun imageEngine(engine: GlideEngine) = this

        fun maxSelectable(max: Int) = apply { maxSelectable = max }

        /** A video is picked alone. */
        fun setVideoIsSingle(single: Boolean) = apply { videoIsSingle = single }

        fun forResult(requestCode: Int) {
            val types = mimeTypes.map { it.mimeType }.toTypedArray()
            val intent = Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Files.getContentUri("external"), if (types.size == 1) types[0] else "*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, types)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1 && !(videoIsSingle && types.all { it.startsWith("video/") }))
            // The activity launches when present; only an instance made from a Fragment falls
            // through to the fragment.
            matisse.activity?.startActivityForResult(intent, requestCode)
                ?: matisse.fragment?.startActivityForResult(intent, requestCode)
        }
    }

    fun choose(mimeTypes: Set<MimeType>, mediaTypeExclusive: Boolean = true): SelectionCreator = SelectionCreator(this, mimeTypes)

    companion object {
        fun from(activity: Activity): Matisse = Matisse(activity, null)

        fun from(fragment: Fragment): Matisse = Matisse(null, fragment)

        /** The picked media of a picker result, copied into the app's folders. */
        fun obtainItemResult(data: Intent?): List<Item> {
            // A null Intent yields an empty list.
            data ?: return emptyList()
            val uris = mutableListOf<Uri>()
            // Multiple picks arrive as clip data; data.data is read only when the clip gave no
            // URIs, so a single pick is not added twice.
            data.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
            if (uris.isEmpty()) data.data?.let { uris.add(it) }
            val resolver = AppContextWrapper.getApplicationContext().contentResolver
            return uris.mapNotNull { uri ->
                val type = resolver.getType(uri) ?: return@mapNotNull null
                if (type.startsWith("image/")) {
                    val file = CompatUtil.copyFileToPrivatePath(CompatType.Image, uri)
                    // Dimensions are read from the copied file; when they cannot be read the Item
                    // gets 0 by 0.
                    val size = PhotoBitmapUtils.getBitmapWidthHeight(file.absolutePath)
                    Item(uri, type, file.absolutePath, null, size?.width ?: 0, size?.height ?: 0, 0, file.length())
                } else if (type.startsWith("video/")) {
                    val file = CompatUtil.copyFileToPrivatePath(CompatType.Video, uri)
                    videoItem(uri, type, file)
                } else null
            }
        }

        // Metadata fields that are absent or not numeric stay 0. A RuntimeException from the
        // retriever is logged, and an Item is still returned with whatever was read before it.
        private fun videoItem(uri: Uri, type: String, file: File): Item {
            val retriever = MediaMetadataRetriever()
            var width = 0
            var height = 0
            var duration = 0L
            var framePath: String? = null
            try {
                retriever.setDataSource(file.absolutePath)
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
                val frame: Bitmap? = retriever.frameAtTime
                if (frame != null) {
                    // The frame goes into the image folder under the copy's name plus _frame, so a
                    // copy named clip.mp4 gives clip_frame.jpeg.
                    framePath = PhotoBitmapUtils.savePhoto(frame, File(FolderUtil.getImageFileDir(), file.nameWithoutExtension + "_frame.jpeg").absolutePath, 80)
                }
            } catch (e: RuntimeException) {
                android.util.Log.w("Matisse", e)
            } finally {
                // release runs whether or not reading failed, and its own exceptions are ignored.
                try {
                    retriever.release()
                } catch (ignored: Exception) {
                }
            }
            return Item(uri, type, file.absolutePath, framePath, width, height, duration, file.length())
        }
    }
}
