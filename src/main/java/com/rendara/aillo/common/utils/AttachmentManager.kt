/*
 * Maps chat attachments to message-type strings, icons, local storage paths, file pickers and
 * viewer intents. The type strings "image", "video", "audio" and "file" from getChatMessageType
 * are the same keys that getMessageType and getChatContent read. Saved files are named "Aillo_"
 * plus the message id inside directories taken from Constants. Favorite paths add a per-user
 * folder derived from AppSharePre.getId(). Opening a file picks an intent by MIME prefix and wraps
 * the path in a FileProvider URI on Android N and later.
 */
package com.rendara.aillo.common.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.R
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.context.AppContextWrapper
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.model.MessageType
import com.rendara.aillo.core.model.QRCodeStatus
import com.rendara.aillo.core.utils.MediaFileUtil

import java.io.File

/**
 * Attachment manager for chat
 */
object AttachmentManager {
    /**
     * Public so callers can log under the same tag; the log calls in selectMediaType use it too.
     */
    const val TAG = "AttachmentManager"

    private const val VIDEO = "video"
    private const val AUDIO = "audio"

    /**
     * Computed on first access from the stored id through MD5Util.md5Encode, then reused for the
     * life of the process; getFavoritePath puts it after a leading dot, as the per-user folder
     * name.
     */
    private val userPath:String by lazy {  MD5Util.md5Encode(AppSharePre.getId()) }

    fun selectDocument(activity: Activity, requestCode: Int) {
        // The subscribe lambda gets a Boolean: true when the storage permission is granted, false
        // when it is refused.
        RxPermissions(activity).request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    if (it == true) {
                        selectMediaType(activity, "*/*", null, requestCode)
                    } else {
                        // When the permission is refused, only a toast is shown and no picker
                        // opens.
                        ToastUtils.getInstance().shortToast(activity.getString(R.string.AttachmentManager_signal_requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio))
                    }
                }
    }

    /**
     * Checks run in order (image, video, audio) and the first match wins; any path that matches
     * none of them is treated as a generic "file".
     */
    fun getChatMessageType(path: String):String{
        if (MediaFileUtil.isImageFileType(path)) {
            return "image"
        } else if (MediaFileUtil.isVideoFileType(path)) {
            return "video"
        } else if (MediaFileUtil.isAudioFileType(path)) {
            return "audio"
        } else {
            return "file"
        }
    }

    /**
     * Location messages count as uploads along with the four media kinds; every other MessageType
     * returns false.
     */
    fun isUpload(messageType:MessageType):Boolean{
        return when (messageType) {
            MessageType.IMAGE,MessageType.VIDEO,MessageType.AUDIO,MessageType.FILE,MessageType.LOCATION->{
                true
            }
            else->{
                false
            }
        }
    }

    /**
     * Any string not listed, including a misspelled one, falls back to TEXT rather than failing.
     */
    fun getMessageType(type:String):MessageType{
        return when (type) {
            "file" -> MessageType.FILE
            "text" -> MessageType.TEXT
            "audio" -> MessageType.AUDIO
            "image" -> MessageType.IMAGE
            "video" -> MessageType.VIDEO
            "location" -> MessageType.LOCATION
            else -> {
                MessageType.TEXT
            }
        }
    }

    /**
     * Only video, image and audio get their own label; "text", "location" and unknown strings all
     * get the generic file label.
     */
    fun getChatContent(type:String):String{
        return when (type) {
            "video" -> AppContextWrapper.getApplicationContext().getString(R.string.chat_video_type)
            "image" -> AppContextWrapper.getApplicationContext().getString(R.string.chat_picture_type)
            "audio" -> AppContextWrapper.getApplicationContext().getString(R.string.chat_voice_type)
            else -> AppContextWrapper.getApplicationContext().getString(R.string.chat_file_type)
        }
    }

    /**
     * 根据文件类型获取文件资源图
     * @param fileName
     * @return
     */
    fun getFileTypeResource(fileName: String):Int{
        // The MIME type must match one of the strings below exactly; any other value falls through
        // to the audio and video checks.
        val fileType = MediaFileUtil.getMimeType(fileName)
        // This only logs the detected MIME type for .rar and .7z names; it does not change the
        // icon returned.
        if (fileName.lastIndexOf(".rar") != -1 || fileName.lastIndexOf(".7z") != -1) {
            LogUtils.e("getFileTypeResource", fileType)
        }
        // Each branch returns, so reaching the code after this block means none of the eight MIME
        // strings matched.
        when (fileType) {
            "application/zip" -> return R.mipmap.ic_compression_24dp
            "text/html" -> return R.mipmap.ic_file_html_24dp
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> return R.mipmap.ic_file_ppt_24dp
            "application/vnd.ms-powerpoint" -> return R.mipmap.ic_file_ppt_24dp
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> return R.mipmap.ic_file_word_24dp
            "application/vnd.ms-excel" -> return R.mipmap.ic_file_excel_24dp
            "application/msword" -> return R.mipmap.ic_file_word_24dp
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> return R.mipmap.ic_file_excel_24dp
        }
        //音频检查类型，再次检查
        if (MediaFileUtil.isAudioFileType(fileName)) {
            // Audio and video are detected through MediaFileUtil's file-type checks, so names
            // whose MIME type matched none of the strings above can still get a media icon.
            return R.mipmap.ic_file_music_24dp
        }
        //视频检查类型，再次检查
        if (MediaFileUtil.isVideoFileType(fileName)) {
            return R.mipmap.ic_file_video_24dp
        }
        //可以在这里根据判断进行具体细分--TODO
        return R.mipmap.ic_file_unkown_24dp
    }

    /**
     * Same mapping as getFileTypeResource but returns 48dp drawables instead of 24dp mipmaps; a
     * type added to one table must be added to the other to keep list and detail icons consistent.
     */
    fun getFileTypeBigResource(fileName: String):Int{
        val fileType = MediaFileUtil.getMimeType(fileName)
       when (fileType) {
            "application/zip" -> return R.drawable.ic_compression_48dp
            "text/html" -> return R.drawable.ic_file_html_48dp
            "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> return R.drawable.ic_file_ppt_48dp
            "application/vnd.ms-powerpoint" -> return R.drawable.ic_file_ppt_48dp
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> return R.drawable.ic_file_word_48dp
            "application/vnd.ms-excel" -> return R.drawable.ic_file_excel_48dp
            "application/msword" -> return R.drawable.ic_file_word_48dp
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> return R.drawable.ic_file_excel_48dp
        }
        //音频检查类型，再次检查
        if (MediaFileUtil.isAudioFileType(fileName)) {
            return R.drawable.ic_file_music_48dp
        }
        //视频检查类型，再次检查
        if (MediaFileUtil.isVideoFileType(fileName)) {
            return R.drawable.ic_file_video_48dp
        }
        //可以在这里根据判断进行具体细分--TODO
        return R.drawable.ic_file_unkown_48dp
    }

    /**
     * A null or unrecognised chatType gets the document directory.
     */
    fun getDownloadPath(chatType:String?):String{
        val path:String
        path = when (chatType) {
            MessageType.IMAGE.type -> {
                Constants.IMAGE_FILE_PATH
            }
            MessageType.VIDEO.type -> {
                Constants.VIDEO_FILE_PATH
            }
            MessageType.AUDIO.type -> {
                Constants.AUDIO_FILE_PATH
            }
            else->{
                Constants.DOCUMENT_FILE_PATH
            }
        }
        // Ensures the directory exists before the path is returned, so callers can write into it
        // directly.
        RxCrashUtils.createOrExistsDir(path)
        // 返回该文件的父路径名
        return path
    }

    /**
     * For an image record with folder name H this yields MEDIA_FILE_PATH/.Favorite/.H/image; video
     * and audio use their own type string as the last folder, and every other type goes to
     * "Documents".
     */
    fun getFavoritePath(chatType:String):String{
        val path:String
        path = when (chatType) {
            MessageType.IMAGE.type -> {
                Constants.MEDIA_FILE_PATH+File.separator+".Favorite"+File.separator+"."+userPath+File.separator+chatType
            }
            MessageType.VIDEO.type -> {
                Constants.MEDIA_FILE_PATH+File.separator+".Favorite"+File.separator+"."+userPath+File.separator+chatType
            }
            MessageType.AUDIO.type -> {
                Constants.MEDIA_FILE_PATH+File.separator+".Favorite"+File.separator+"."+userPath+File.separator+chatType
            }
            else->{
                Constants.MEDIA_FILE_PATH+File.separator+".Favorite"+File.separator+"."+userPath+File.separator+"Documents"
            }
        }
        // mkdirs also creates any missing parents, such as .Favorite and the per-user folder.
        if (!File(path).exists()){
            File(path).mkdirs()
        }

        // 返回该文件的父路径名
        return path
    }

    /**
     * Favorite images live in the favorite image directory under the
     * "Aillo_<messageId>_original.jpg" name.
     */
    fun getFavoriteImgOriginalPath(favoriteRecord: FavoriteRecord):File{
        return  File(getFavoritePath(favoriteRecord.type),getOriginalPath(favoriteRecord.messageId))
    }

    /**
     * Works for any record type, because the file name comes from getDownloadFileName and the
     * folder from the record's type.
     */
    fun getFavoriteVideoPath(favoriteRecord: FavoriteRecord):File{
        return  File(getFavoritePath(favoriteRecord.type),getDownloadFileName(favoriteRecord))
    }

    fun isFavoriteImgOriginalPathExist(favoriteRecord: FavoriteRecord):Boolean{
        return getFavoriteImgOriginalPath(favoriteRecord).exists()
    }

    /**
     * Image favorites reuse the original-image name. For generic files the suffix comes from the
     * last segment of fileName: messageId "42" with fileName "/x/report.pdf" gives "Aillo_42.pdf",
     * and a name with no dot gives just "Aillo_42".
     */
    fun getDownloadFileName(favoriteRecord: FavoriteRecord):String{
        return when (favoriteRecord.type) {
            MessageType.IMAGE.type -> {
                getOriginalPath(favoriteRecord.messageId)
            }
            MessageType.VIDEO.type -> {
                "Aillo_"+favoriteRecord.messageId + ".mp4"
            }
            MessageType.AUDIO.type -> {
                "Aillo_"+favoriteRecord.messageId + ".aac"
            }
            else->{
                "Aillo_"+favoriteRecord.messageId + getSuffix(File(favoriteRecord.fileName).name)
            }
        }
    }

    /**
     * Unlike the FavoriteRecord overload, images get ".gif" or ".jpg" depending on the source
     * name, and generic files keep their original last path segment with no "Aillo_" prefix, so
     * "docs/a.txt" stays "a.txt".
     */
    fun getDownloadFileName(favoriteRecord: ChatMessage):String{
        return when (favoriteRecord.type) {
            MessageType.IMAGE.type -> {
                if (MediaFileUtil.isImageGifFileType(favoriteRecord.fileName)){
                    "Aillo_"+favoriteRecord.messageId + ".gif"
                }else{
                    "Aillo_"+favoriteRecord.messageId + ".jpg"
                }
            }
            MessageType.VIDEO.type -> {
                "Aillo_"+favoriteRecord.messageId + ".mp4"
            }
            MessageType.AUDIO.type -> {
                "Aillo_"+favoriteRecord.messageId + ".aac"
            }
            else->{
                File(favoriteRecord.fileName).name
            }
        }
    }

    /**
     * Returns a bare file name, not a full path; callers join it with a directory.
     */
    fun getThumbnailPath(messageId:String):String{
        return "Aillo_"+messageId + "_thumbnail.jpg"
    }

    fun getOriginalPath(messageId: String):String{
        return "Aillo_"+messageId + "_original.jpg"
    }

    /**
     * suffix is added as given, so it must include its leading dot, as getSuffix returns it.
     */
    fun getFilePath(messageId: String,suffix:String):String{
        return  "Aillo_"+messageId + suffix
    }

    // A name without an extension has an empty suffix
    fun getSuffix( fileName:String) = if (fileName.lastIndexOf(".") == -1) "" else fileName.substring(fileName.lastIndexOf("."), fileName.length)

    fun openFile(context: Context, file: File) {
        val filePath = file.path
        // The MIME type decides the intent builder in generateFileIntent.
        val fileType = MediaFileUtil.getMimeType(file)
        try {
            context.startActivity(generateFileIntent(context, filePath,fileType))
        } catch (e: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught here; this toast covers the case where no
            // installed app handles the file's type.
            Toast.makeText(context, context.getString(R.string.no_app_installed_to_open_this_file), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * 选择文件
     */
    internal fun selectMediaType(activity: Activity, type: String, extraMimeType: Array<String>?, requestCode: Int) {
        val photoPickerIntent = Intent()
        photoPickerIntent.type = type

        // EXTRA_MIME_TYPES narrows the picker to several types at once and is only set on API 19
        // and later.
        if (extraMimeType != null && Build.VERSION.SDK_INT >= 19) {
            photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeType)
        }

        // On API 19 and later the system document picker is tried first.
        if (Build.VERSION.SDK_INT >= 19) {
            /**
             * android 4.4 以上 图库为分离的两个类别 。打开类型选择页面
             */
            photoPickerIntent.action = Intent.ACTION_OPEN_DOCUMENT
            try {
                activity.startActivityForResult(photoPickerIntent, requestCode)
                // Returns on success so the ACTION_GET_CONTENT fallback below does not open a
                // second picker.
                return
            } catch (anfe: ActivityNotFoundException) {
                LogUtils.w(TAG, "couldn't complete ACTION_OPEN_DOCUMENT, no activity found. falling back.")
            }

        }

        /**
         *  打开第三方的图库 选择
         */
        photoPickerIntent.action = Intent.ACTION_GET_CONTENT
        // Reached below API 19 or when no activity handled ACTION_OPEN_DOCUMENT; the same intent
        // is reused with its type and extras, and only the action changes.
        try {
            activity.startActivityForResult(photoPickerIntent, requestCode)
        } catch (anfe: ActivityNotFoundException) {
            Log.w(TAG, "couldn't complete ACTION_GET_CONTENT intent, no activity found. falling back.")
            // Last resort: the user is told that no picker could be opened, and no result will
            // come back for requestCode.
            Toast.makeText(activity,
                    AppContextWrapper.getApplicationContext().getString(R.string.AttachmentManager_cant_open_media_selection),
                    Toast.LENGTH_LONG).show()
        }

    }

    /**
     * 生成相应的intent
     *
     * @param context
     * @param filePath
     * @param mimeType
     * @return
     */
    private fun generateFileIntent(context: Context, filePath: String, mimeType: String): Intent {
        // Only the MIME prefix matters here, so "video/mp4" and "audio/aac" take the media branch
        // and everything else, such as "application/pdf", takes the common branch.
        return if (mimeType.startsWith("video") || mimeType.startsWith("audio")) {
            generateVideoAudioIntent(context, filePath, mimeType)
        } else generateCommonIntent(context, filePath, mimeType)

    }

    /**
     * Builds an ACTION_VIEW intent with FLAG_ACTIVITY_CLEAR_TOP, and the "oneshot" and
     * "configchange" extras set to 0.
     */
    private fun generateVideoAudioIntent(context: Context, filePath: String, dataType: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("oneshot", 0)
        intent.putExtra("configchange", 0)
        // 设置intent的data和Type属性。
        intent.setDataAndType(getUri(context, intent,File(filePath)), dataType)
        return intent
    }

    private fun generateVideoWordIntent(context: Context, filePath: String, dataType: String): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory("android.intent.category.DEFAULT")
        // 设置intent的data和Type属性。
        intent.setDataAndType(Uri.fromFile(File(filePath)), dataType)
        return intent
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent start from a non-activity context, such as the
     * application context.
     */
    private fun generateCommonIntent(context: Context, filePath: String, dataType: String): Intent {
        val intent = Intent()
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK)
        // 设置intent的Action属性
        intent.action = Intent.ACTION_VIEW
        // 设置intent的data和Type属性。
        intent.setDataAndType(getUri(context, intent,File(filePath)), dataType)
        return intent
    }

    private fun getUri(context: Context, intent: Intent,file: File): Uri {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val authority = "${context.getPackageName()}.fileProvider"
            val uriForFile = FileProvider.getUriForFile(context, authority, file)
            // The read grant is added to the intent passed in, which is why the builders pass
            // their intent here; without it the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uriForFile
        } else {
            // Before N a plain file URI is allowed, so no permission flag is added.
            Uri.fromFile(file)
        }
        return uri
    }

    /**
     * Delivers a QRCodeStatus on success, or a failure message string.
     */
    interface Callback {
        fun onResult(result: QRCodeStatus)
        fun onFail(result: String)
    }

    /**
     * 0-2m时自动下载
     * @return
     */
    fun isAutoDownload(fileSize:String):Boolean{
        // The size string is parsed with toLong, so a non-numeric value throws
        // NumberFormatException. The limit is inclusive: "2000000" gives true and "2000001" gives
        // false.
        return if (fileSize.toLong()<=2*1000*1000){
            true
        }else{
            false
        }
    }


}
