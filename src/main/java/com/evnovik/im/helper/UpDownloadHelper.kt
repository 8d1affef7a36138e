/*
 * Routes a chat message's or favorite record's attachments to the upload and download calls of
 * UpDownloadInterface and adapts their callbacks. An upload first checks the file list, then
 * either sends the files as they are or encrypts them with one fresh key into temporary copies. At
 * most the first two files are sent, one after another, and both responses are collected before
 * success is reported. A download builds a DownloadModel from the message (source id, thumbnail
 * flag, target folder, file name). For encrypted messages it decrypts on a worker thread and
 * reports back on the main thread. Favorite records follow parallel paths that save a download
 * state before and after each request.
 */
package com.evnovik.im.helper

import com.google.gson.Gson
import com.lzy.okgo.model.Progress
import com.alibaba.fastjson.JSON
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.net.UpDownloadInterface.OnDownloadCallback
import com.evnovik.im.common.net.UpDownloadInterface.OnUploadCallback
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.CryptoUtils
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.Formatter
import com.evnovik.im.common.utils.OSUtils
import com.evnovik.im.common.utils.ThreadUtil
import com.evnovik.im.common.utils.UrlHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.DownloadSettingRecord
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.DownloadSettingHelper
import com.evnovik.im.core.database.dao.DownloadStatus
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.model.AesFileModel
import com.evnovik.im.core.model.DownloadModel
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.NewFavoriteModel
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.response.FileResponse
import java.io.File

object UpDownloadHelper {
    /**
     * Encrypts every file with one shared key, uploads the encrypted copies as FILE, deletes those
     * copies when the upload ends, and on success stores the key on the message.
     */
    private fun uploadCryptoFile2(
        list: ArrayList<File>?,
        message: ChatMessage,
        callback: OnUploadCallback?
    ) {
        val newFiles = ArrayList<File>()
        val keyList = ArrayList<AesFileModel>()
        // One key is created per call and reused for every file, so the single fileKey stored on
        // success decrypts all of the uploaded copies.
        val aesKeyFile: AesFileModel = CryptoUtils.getFileKey()
        if (list != null) {
            for (file in list) {
                val cryptoFile = CryptoUtils.getFile(file, aesKeyFile)
                // The encrypted result is written out as a new file. These copies, not the
                // caller's files, are uploaded, and they are deleted on both success and failure.
                val newFile: File = FileUtils.writeFile(cryptoFile)
                newFiles.add(newFile)
                keyList.add(aesKeyFile)
            }
        }
        // The copies are sent as FILE whatever the message type. Passing isCrypto true keeps a
        // second file as FILE instead of letting it go out as IMAGE.
        uploadFile(newFiles, MessageType.FILE, message, object : OnUploadCallback {
            override fun onFailure(errorMsg: String?) {
                for (file in newFiles) {
                    file.delete()
                }
                if (callback != null) {
                    callback.onFailure(errorMsg)
                }
            }

            override fun onProgress(progress: Progress?) {
                if (callback != null) {
                    callback.onProgress(progress)
                }
            }

            override fun onSuccess(data: ArrayList<FileResponse>) {
                for (file in newFiles) {
                    file.delete()
                }
                // The stored value is the key and the IV string joined by one comma. It is written
                // only on success, so a failed upload leaves the message's existing fileKey as it
                // was.
                message.fileKey = (aesKeyFile.cryptKey + "," + aesKeyFile.ivString)
                if (callback != null) {
                    callback.onSuccess(data)
                }
            }

        }, true)
    }

    /**
     * 加密文件后按群消息上传，返回上传结果
     *
     * @param list    需要上传的文件集合
     * @param message 由 文件类型 创建的消息 param is the message which created by file
     * @param callback 上传结果回调 param is the result-callback of upload-file
     */
    private fun uploadGroupCryptoFile(
        list: ArrayList<File>?,
        message: ChatMessage,
        callback: OnUploadCallback
    ) {
        val newFiles = ArrayList<File>()
        val keyList = ArrayList<AesFileModel>()
        val aesKeyFile: AesFileModel = CryptoUtils.getFileKey()
        if (list != null) {
            for (file in list) {
                val cryptoFile = CryptoUtils.getFile(file, aesKeyFile)
                val newFile: File = FileUtils.writeFile(cryptoFile)
                newFiles.add(newFile)
                keyList.add(aesKeyFile)
            }
        }
        // Same encrypt-then-upload flow as uploadCryptoFile2, but sent through uploadGroupFile.
        // There the receiver is always the group prefix plus roomid, and the sender is the stored
        // own id.
        uploadGroupFile(newFiles, MessageType.FILE, message, object : OnUploadCallback {
            override fun onFailure(errorMsg: String?) {
                for (file in newFiles) {
                    file.delete()
                }
                // The temporary encrypted copies are removed before the caller hears of the
                // failure, so a retry has to encrypt again.
                callback.onFailure(errorMsg)
            }

            override fun onProgress(progress: Progress?) {
                callback.onProgress(progress)
            }

            override fun onSuccess(data: ArrayList<FileResponse>) {
                for (file in newFiles) {
                    file.delete()
                }
                message.fileKey = (aesKeyFile.cryptKey + "," + aesKeyFile.ivString)
                callback.onSuccess(data)
            }

        })
    }

    /**
     * 上传文件，返回上传结果
     *
     * @param list    需要上传的文件集合 param is the files's list needed to upload
     * @param chatMessage 由 文件类型 创建的消息 param is the message which created by file
     * @param callback 上传结果回调 param is the result-callback of upload-file
     */
    fun uploadFile(
        list: ArrayList<File>?,
        chatMessage: ChatMessage,
        callback: OnUploadCallback?
    ) {
        // Only the first entry is checked for existence. A null list or a missing first file fails
        // at once with the localized file-does-not-exist text, and nothing is uploaded.
        if (list == null || list[0] == null || !list[0].exists()) {
            if (callback != null) {
                callback.onFailure(MyApplication.getInstance().getString(R.string.file_does_not_exist))
            }
            return
        }
        var type: MessageType
        // Plain messages and COLLECTION messages are uploaded unchanged, with a type from
        // getMessageType. Any other encrypted message goes through uploadCryptoFile2. For example,
        // an encrypted IMAGE is sent as an encrypted copy of type FILE.
        if (!chatMessage.isCrypto) {
            type = getMessageType(chatMessage.type)
            uploadFile(list, type, chatMessage, callback)
        } else {
            if (chatMessage.type == MessageType.COLLECTION.type) {
                type = getMessageType(chatMessage.type)
                uploadFile(list, type, chatMessage, callback)
            } else {
                uploadCryptoFile2(list, chatMessage, callback)
            }
        }
    }

    /**
     * 上传文件，多于一个文件时依次上传前两个
     *
     * @param isCrypto 为 false 时第二个文件按图片上传
     */
    private fun uploadFile(
        list: ArrayList<File>,
        type: MessageType?,
        message: ChatMessage,
        callback: OnUploadCallback?,
        isCrypto: Boolean = false
    ) {
        // With two or more files, the second upload starts only after the first succeeds, and
        // files past the second are not sent. With a single file, the caller's callback is handed
        // straight to UpDownloadInterface.
        if (list.size > 1) {
            val fileResponseList = ArrayList<FileResponse>()
            val uploadModel = getUploadModel(list[0], type, message)
            UpDownloadInterface.uploadFile(uploadModel, object : OnUploadCallback {
                override fun onFailure(errorMsg: String?) {
                    // If the first upload fails, the second is never started.
                    callback?.onFailure(errorMsg)
                }

                override fun onProgress(progress: Progress?) {
                    callback?.onProgress(progress)
                }

                override fun onSuccess(data: ArrayList<FileResponse>) {
                    // Only the first response of each upload is kept, so the list passed on has
                    // the first file's response, then the second's.
                    fileResponseList.add(data[0])
                    // Example: a plain video with its frame goes out as VIDEO, then the frame as
                    // IMAGE. When called from uploadCryptoFile2, both go out as FILE.
                    val nextModel = getUploadModel(list[1], if (isCrypto) type else MessageType.IMAGE, message)
                    UpDownloadInterface.uploadFile(nextModel, object : OnUploadCallback {
                        override fun onFailure(errorMsg: String?) {
                            // When the second upload fails, the caller receives only the error;
                            // the first response already collected is not passed on.
                            callback?.onFailure(errorMsg)
                        }

                        override fun onProgress(progress: Progress?) {
                            callback?.onProgress(progress)
                        }

                        override fun onSuccess(data: ArrayList<FileResponse>) {
                            fileResponseList.add(data[0])
                            callback?.onSuccess(fileResponseList)
                        }
                    })
                }
            })
        } else {
            UpDownloadInterface.uploadFile(getUploadModel(list[0], type, message), callback)
        }
    }

    fun downloadVideoFrame(chatMessage: FavoriteRecord, callback: OnDownloadCallback) {
        // A null model comes back when the record has no measureInfo. In that case the caller gets
        // onFailure with an empty message.
        val downloadModel = getDownloadModelToFrame(chatMessage)
        if (downloadModel != null) {
            UpDownloadInterface.downloadFile(downloadModel, object : OnDownloadCallback {
                override fun onFailure(errorMsg: String?) {
                    callback.onFailure(errorMsg)
                }

                override fun onProgress(progress: Progress?) {
                    callback.onProgress(progress)
                }

                override fun onSuccess(file: File?) {
                    // A null or missing file is turned into the localized error, so onSuccess here
                    // is only reached with a file that exists.
                    if (file == null || !file.exists()) {
                        callback.onFailure(MyApplication.getContext().getString(R.string.file_does_not_exist))
                        return
                    }
                    callback.onSuccess(file)
                }

            })
        } else {
            callback.onFailure("")
        }
    }

    private fun getUploadModel(file: File?, type: MessageType?, message: ChatMessage): UploadModel {
        // The receiver is chosen in order: the message's receiver if not empty, else the group
        // prefix plus roomid, else the group prefix plus backId. Example: receiver empty and
        // roomid "42" gives the group prefix followed by "42".
        return UploadModel(
            file = file,
            type = type,
            sender = message.sender,
            receiver = if (message.receiver.isNullOrEmpty()) if (message.roomid.isNullOrEmpty()) Formatter.getGroupType() + message.backId else Formatter.getGroupType() + message.roomid else message.receiver,
            backId = message.backId
        )
    }

    /**
     * 上传文件，返回上传结果，用于发送群消息 upload file
     *
     * @param list    需要上传的文件集合 param is the file list need to be uploaded
     * @param type    messageType
     * @param message 由 文件类型 创建的消息 param is the message created by filetype
     * @param callback 上传结果回调 param is the result-callback of upload-file
     */
    private fun uploadGroupFile(
        list: ArrayList<File>,
        type: MessageType?,
        message: ChatMessage,
        callback: OnUploadCallback?
    ) {
        //多于一个文件时依次上传前两个 With more than one file, the first two are uploaded one after another
        if (list.size > 1) {
            val fileResponseList = ArrayList<FileResponse>()
            // Group uploads take the sender from the stored own id rather than message.sender, set
            // no backId, and send both files with the same type.
            val uploadModel = UploadModel(
                file = list[0],
                type = type,
                sender = AppSharePre.getId(),
                receiver = Formatter.getGroupType() + message.roomid
            )
            UpDownloadInterface.uploadFile(uploadModel, object : OnUploadCallback {
                override fun onFailure(errorMsg: String?) {
                    if (callback != null) {
                        callback.onFailure(errorMsg)
                    }
                }

                override fun onProgress(progress: Progress?) {
                    if (callback != null) {
                        callback.onProgress(progress)
                    }
                }

                override fun onSuccess(data: ArrayList<FileResponse>) {
                    // A null first response is skipped rather than added, so the list handed to
                    // onSuccess may hold fewer than two entries.
                    val fileResponse: FileResponse? = data[0]
                    if (fileResponse != null) {
                        fileResponseList.add(fileResponse)
                    }
                    val uploadModel = UploadModel(
                        file = list[1],
                        type = type,
                        sender = AppSharePre.getId(),
                        receiver = Formatter.getGroupType() + message.roomid
                    )
                    UpDownloadInterface.uploadFile(uploadModel, object : OnUploadCallback {
                        override fun onFailure(errorMsg: String?) {
                            callback?.onFailure(errorMsg)
                        }

                        override fun onSuccess(data: ArrayList<FileResponse>) {
                            val fileResponse: FileResponse? = data[0]
                            if (fileResponse != null) {
                                fileResponseList.add(fileResponse)
                            }
                            callback?.onSuccess(fileResponseList)
                        }

                        // Progress of the second upload is not forwarded, so the caller's progress
                        // updates stop after the first file.
                        override fun onProgress(progress: Progress?) {

                        }

                    })
                }

            })
        } else {
            val uploadModel: UploadModel = UploadModel(
                file = list[0],
                type = type,
                sender = AppSharePre.getId(),
                receiver = Formatter.getGroupType() + message.roomid
            )
            UpDownloadInterface.uploadFile(uploadModel, callback)
        }
    }

    //把消息的附件复制到收藏目录 Copy the attachments of the message to the favorites folder
    fun copyFile(chatMessage: ChatMessage) {
        // A new thread is started for each call, and the method returns before copying ends. The
        // caller gets no result and no error from the copy.
        val copyToFavoriteTask = CopyToFavoriteTask(chatMessage)
        Thread(copyToFavoriteTask).start()
    }

    fun downloadFile(
        chatMessage: ChatMessage,
        callback: OnDownloadCallback,
        isFrame: Boolean = false
    ) {
        // isFrame is passed on to both the model and the folder choice. For a plain, non-original
        // message, it sends the file into the app's files folder.
        UpDownloadInterface.downloadFile(getDownloadMode(chatMessage, isFrame),
            object : OnDownloadCallback {
                override fun onFailure(errorMsg: String?) {
                    // On failure the message is reread from the database. If it has since been
                    // withdrawn, the failure is dropped and the callback is never called.
                    val messageBean: ChatMessage? =
                        MessageDao.getMessage(chatMessage.messageId)
                    if (messageBean?.type == MessageType.WITHDRAW.type) {
                        return
                    }
                    callback.onFailure(errorMsg)
                }

                override fun onProgress(progress: Progress?) {
                    callback.onProgress(progress)
                }

                override fun onSuccess(file: File?) {
                    //在子线程中解密 Decrypt on a worker thread
                    Thread(Runnable {
                        //如果消息已经撤回，删除文件，不进行解密
                        // If the message has been recalled, the file is deleted and not decrypted
                        val messageBean: ChatMessage? =
                            MessageDao.getMessage(chatMessage.messageId)
                        if (messageBean?.type == MessageType.WITHDRAW.type) {
                            if (file != null) {
                                file.delete()
                            }
                            return@Runnable
                        }
                        if (file != null && file.exists()) {
                            //根据传入的消息进行解密，解密失败时回传原文件 Decrypt based on incoming messages, fall back to the downloaded file
                            var newFile: File = file
                            // COLLECTION messages are never decrypted even when marked crypto.
                            // This matches getDownloadMode, which gives them their normal download
                            // name.
                            if (chatMessage.isCrypto && chatMessage.type != MessageType.COLLECTION.type) {
                                val decryptFile: File? =
                                    ChatHelper.decrypt(chatMessage, file, isFrame)
                                if (decryptFile != null) {
                                    newFile = decryptFile
                                }
                            }
                            // The result is posted back to the main thread, because this block
                            // runs on the worker thread started above.
                            ThreadUtil.executeMainThread(Runnable {
                                callback.onSuccess(newFile)
                            })
                        } else {
                            ThreadUtil.executeMainThread(Runnable {
                                callback.onFailure(
                                    MyApplication.getContext()
                                        .getString(R.string.file_does_not_exist)
                                )
                            })
                        }
                    }).start()
                }
            })
    }

    /**
     * 图片下载，成功回传显示用的下载文件
     */
    fun downloadImage(
        chatMessage: FavoriteRecord,
        success: (File) -> Unit,
        onFailure: () -> Unit
    ) {
        // downloadState 3 is stored before the request and checked here. A second call while it is
        // set returns without invoking either function.
        if (chatMessage.downloadState == 3) {
            return
        }
        chatMessage.downloadState = 3
        // The state is saved before the request is sent, so the record already holds 3 while the
        // download runs. It becomes 2 on failure and 1 on success.
        chatMessage.replaceSave()
        downloadFile(chatMessage, object : OnDownloadCallback {
            override fun onFailure(errorMsg: String?) {
                chatMessage.downloadState = 2
                chatMessage.replaceSave()
                onFailure.invoke()
            }

            override fun onProgress(progress: Progress?) {

            }

            override fun onSuccess(file: File?) {
                if (file != null) {
                    chatMessage.downloadState = 1
                    // The same downloaded path is stored as both local_path and image_path.
                    chatMessage.local_path = file.absolutePath
                    chatMessage.image_path = file.absolutePath
                    chatMessage.replaceSave()
                    success.invoke(file)
                } else {
                    onFailure.invoke()
                }
            }

        })
    }

    fun downloadLocationImg(
        chatMessage: ChatMessage,
        callback: OnDownloadCallback?
    ) {
        // sn starts at 0. A null sourceId makes it null. A sourceId that is not a number throws,
        // is printed, and leaves sn at 0.
        var sn: Long? = 0L
        try {
            sn = chatMessage.sourceId?.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The name is a fixed prefix plus the message id and ".jpg", so repeated downloads for one
        // message target the same name. The request always sets the thumbnail flag.
        val fileName = "Aillo_" + chatMessage.messageId + ".jpg"
        UpDownloadInterface.downloadFile(
            DownloadModel(
                true, sn, getDownloadPath(chatMessage), fileName
            ), callback
        )
    }

    /**
     * 视频首帧下载，成功回传显示用的下载文件
     */
    fun downloadVideoFrame(
        chatMessage: FavoriteRecord,
        success: (File) -> Unit,
        onFailure: () -> Unit
    ) {
        // Same in-progress guard as downloadImage: 3 while running, 2 after a failure, 1 after
        // success.
        if (chatMessage.downloadState == 3) {
            return
        }
        chatMessage.downloadState = 3
        chatMessage.replaceSave()
        downloadVideoFrame(chatMessage, object : OnDownloadCallback {
            override fun onFailure(errorMsg: String?) {
                chatMessage.downloadState = 2
                chatMessage.replaceSave()
                onFailure.invoke()
            }

            override fun onProgress(progress: Progress?) {

            }

            override fun onSuccess(file: File?) {
                if (file != null) {
                    //解密
                    val decryptFile: File? = ChatHelper.decrypt(chatMessage, file, true)
                    if (decryptFile != null) {
                        chatMessage.downloadState = 1
                        chatMessage.image_path = decryptFile.absolutePath
                        chatMessage.replaceSave()
                        success.invoke(decryptFile)
                    } else {
                        onFailure.invoke()
                    }
                }
            }

        })
    }

    /**
     * 首帧的下载信息，没有测量信息时返回 null
     */
    private fun getDownloadModelToFrame(favoriteRecord: FavoriteRecord): DownloadModel? {
        if (favoriteRecord.measureInfo.isNullOrEmpty()) {
            return null
        }
        // The frame's file name is VID_ plus the record's backId, so each record maps to one fixed
        // frame file.
        val uniqueKey = "VID_" + favoriteRecord.backId
        val measureModel: MeasureModel? =
            Gson().fromJson(favoriteRecord.measureInfo, MeasureModel::class.java)
        // The userFileId value taken from frameUrl becomes the source id. A missing frameUrl is
        // looked up in an empty string instead.
        val userFileId: String? = UrlHelper.urlSplit(
            measureModel?.frameUrl ?: "",
            "userFileId"
        )

        val sourceId: Long? = userFileId?.toLong()
        // The frame is requested with the thumbnail flag set and saved into the favorites image
        // folder.
        return DownloadModel(
            true,
            sourceId,
            AttachmentManager.getFavoritePath(MessageType.IMAGE.type),
            uniqueKey
        )
    }

    private fun getDownloadMode(chatMessage: ChatMessage, isFrame: Boolean): DownloadModel {
        val messageType = getMessageType(chatMessage.type)

        //加密群消息的图片不下载缩略图 No thumbnail for images of encrypted group messages
        val isThumbnail: Boolean =
            (!chatMessage.isGroupChat || !chatMessage.isCrypto) && messageType == MessageType.IMAGE

        // Same parsing as in downloadLocationImg: null sourceId gives null, and a non-numeric one
        // leaves 0.
        var sn: Long? = 0L
        try {
            sn = chatMessage.sourceId?.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val fileName: String
        var measureModel: MeasureModel? = null
        // Encrypted non-collection downloads and frame downloads are named with the current time
        // in milliseconds, so each request writes a fresh file.
        if ((chatMessage.isCrypto && chatMessage.type != MessageType.COLLECTION.type) || isFrame) {
            fileName = System.currentTimeMillis().toString()
            //非原图的视频下载首帧 For non-original videos the first frame is downloaded
            if (chatMessage.type == MessageType.VIDEO.type && !chatMessage.isOriginal) {
                val frameModel: MeasureModel? =
                    Gson().fromJson(chatMessage.measureInfo, MeasureModel::class.java)
                val userFileId: String? = UrlHelper.urlSplit(frameModel?.frameUrl ?: "", "userFileId")
                // sn is replaced by the userFileId from the frame URL, dropping the source id
                // parsed above.
                sn = userFileId?.toLong()
            }
        } else {
            // Only plain, non-original thumbnails get a crop size from BitmapHelper, whose height
            // and width go into the model. Every other case sends null for both.
            if (isThumbnail && !chatMessage.isOriginal) {
                val model: MeasureModel = Gson().fromJson(chatMessage.measureInfo, MeasureModel::class.java)
                measureModel = BitmapHelper.getCropImageSize(model)
            }
            fileName = getFileName(chatMessage)
        }
        return DownloadModel(
            isThumbnail,
            sn,
            getDownloadPath(chatMessage, isFrame),
            fileName,
            measureModel?.height,
            measureModel?.width
        )
    }

    private fun getFileName(chatMessage: ChatMessage): String {
        // Existence is checked in the folder this download will write to: the app files folder for
        // non-original images, otherwise the download folder for the type.
        var fileName: String = AttachmentManager.getDownloadFileName(chatMessage)
        val filePath: String =
            if (!chatMessage.isOriginal && chatMessage.type == MessageType.IMAGE.type) {
                MyApplication.getInstants().filesDir.absolutePath
            } else {
                AttachmentManager.getDownloadPath(chatMessage.type)
            }
        //同名文件已存在时用时间戳重新命名，保留后缀 Rename with a timestamp when the file exists, keeping the suffix
        if (File(filePath, fileName).exists()) {
            // The suffix starts at the first dot. Example: an existing "a.b.jpg" becomes the
            // prefix, the millis, then ".b.jpg". A name without a dot keeps no suffix.
            fileName = "Aillo_" + System.currentTimeMillis() + fileName.substring(
                fileName.indexOf(".").takeIf { it >= 0 } ?: fileName.length,
                fileName.length
            )
        }
        return fileName
    }

    /**
     * The second parameter receives isFrame from downloadFile.
     */
    private fun getDownloadPath(chatMessage: ChatMessage, isOriginal: Boolean = false): String {

        // Any encrypted message goes to the app files folder, whatever its type or the frame flag.
        return if (chatMessage.isCrypto) {
            //加密文件存在files下
            // Encrypted files are saved under files.
            MyApplication.getInstants().filesDir.absolutePath
        } else {
            // Example: a plain non-original video with isFrame true goes to the files folder. The
            // same video with isFrame false goes to the download folder for its type.
            if (!chatMessage.isOriginal && (chatMessage.type == MessageType.IMAGE.type || isOriginal)) {
                MyApplication.getInstants().filesDir.absolutePath
            } else {
                getPath(chatMessage.type)
            }
        }
    }

    /**
     * The result is the download folder AttachmentManager gives for the type string.
     */
    private fun getPath(type: String): String {
        return if (type == MessageType.IMAGE.type) {
            AttachmentManager.getDownloadPath(type)
        } else if (type == MessageType.VIDEO.type) {
            AttachmentManager.getDownloadPath(type)
        } else {
            AttachmentManager.getDownloadPath(type)
        }
    }

    private fun getMessageType(type: String): MessageType {
        // AUDIO maps to VIDEO and LOCATION to IMAGE. Every other type, COLLECTION included,
        // becomes FILE.
        return if (type == MessageType.AUDIO.type || type == MessageType.VIDEO.type) {
            MessageType.VIDEO
        } else if (type == MessageType.LOCATION.type || type == MessageType.IMAGE.type) {
            MessageType.IMAGE
        } else {
            MessageType.FILE
        }
    }

    fun isDownload(mobileDownloadStatus: Int): Boolean {
        // Any status other than wifi or wifiAndCellular, including unknown values, returns false.
        if (mobileDownloadStatus == DownloadStatus.wifi.type) {
            // Wifi状态下才下载 Download only when Wi-Fi is connected
            return OSUtils.isWifiConnect(MyApplication.getContext())
        } else if (mobileDownloadStatus == DownloadStatus.wifiAndCellular.type) {
            // WiFi和蜂窝数据状态下都下载 both wifi and cellular network are downloaded
            return true
        } else if (mobileDownloadStatus == DownloadStatus.closed.type) {
            return false
        } else {
            return false
        }
    }

    private var downloadRecord: DownloadSettingRecord? = null

    /**
     * The setting is reread on every call, and the field is overwritten with the latest value.
     */
    private fun getDownloadRecord(): DownloadSettingRecord? {
        downloadRecord = DownloadSettingHelper.getDownloadSettingRecord()
        return downloadRecord
    }

    fun uploadFile(
        file: File,
        chatMessage: ChatMessage,
        callback: OnUploadCallback?
    ) {
        // The single file is wrapped in a list and passed to the list overload, so the same
        // existence check and crypto routing apply.
        uploadFile(arrayListOf(file), chatMessage, callback)
    }

    fun upload(file: File, chatMessage: ChatMessage, callback: OnUploadCallback) {
        upload(arrayListOf(file), chatMessage, callback)
    }

    fun upload(
        list: java.util.ArrayList<File>?,
        chatMessage: ChatMessage,
        callback: OnUploadCallback
    ) {
        // Unlike uploadFile, a null list or a missing first file returns silently, and the
        // callback is never called.
        if (list == null || list[0] == null || !list[0].exists()) {
            return
        }
        // COLLECTION messages upload only their first file through uploadFile. Every other message
        // is encrypted and sent as a group upload.
        if (chatMessage.type == MessageType.COLLECTION.type) {
            uploadFile(list[0], chatMessage, callback)
        } else {
            uploadGroupCryptoFile(list, chatMessage, callback)
        }
    }

    fun downloadFile(
        chatMessage: FavoriteRecord,
        callback: OnDownloadCallback
    ) {
        // Uses the FavoriteRecord overload of getDownloadMode, which saves into the favorites
        // folder.
        UpDownloadInterface.downloadFile(getDownloadMode(chatMessage), object : OnDownloadCallback {
            override fun onFailure(errorMsg: String?) {
                callback.onFailure(errorMsg)
            }

            override fun onProgress(progress: Progress?) {
                callback.onProgress(progress)
            }

            override fun onSuccess(file: File?) {
                if (file != null) {
                    //根据传入的消息进行解密 Decrypt based on incoming messages
                    val decryptFile: File? = ChatHelper.decrypt(chatMessage, file, true)
                    if (decryptFile != null && decryptFile.exists()) {
                        callback.onSuccess(decryptFile)
                    } else {
                        callback.onFailure(MyApplication.getContext().getString(R.string.file_does_not_exist))
                    }
                }
            }
        })
    }

    /**
     * 上传消息的附件，返回上传结果
     *
     * @param msg 需要上传附件的消息
     * @param model 收藏信息，上传视频首帧时清空其 fileKey
     * @param callback 上传结果回调 param is the result-callback of upload-file
     */
    fun uploadFile(
        msg: ChatMessage,
        model: NewFavoriteModel,
        callback: OnUploadCallback?,
    ) {
        //只有没有 fileKey 的加密消息或加密视频才上传，其它直接回调成功
        // Only encrypted messages without a file key, or encrypted videos, are uploaded
        if (!(msg.isCrypto && (msg.fileKey.isNullOrEmpty() || msg.type == MessageType.VIDEO.type))) {
            // Example: an encrypted image that already has a fileKey gets onSuccess with an empty
            // list. An encrypted video goes on even with a fileKey.
            callback?.onSuccess(arrayListOf())
            return
        }
        //视频已有 image_path 时直接回调成功 A video that already has an image path succeeds directly
        if (msg.type == MessageType.VIDEO.type && !msg.image_path.isNullOrEmpty()) {
            callback?.onSuccess(arrayListOf())
            return
        }
        val fileList = arrayListOf<File>()
        var type: MessageType
        val newMsg = msg.clone() as ChatMessage
        //副本按非加密消息上传 The copy is uploaded as a non-encrypted message
        newMsg.isCryptoMessage = 0
        when (newMsg.type) {
            MessageType.IMAGE.type -> {
                // An image with no image_path fails with the collection error text. A path that is
                // set but missing on disk is simply not added.
                if (newMsg.image_path.isNullOrEmpty()) {
                    callback?.onFailure(
                        AppContextWrapper.getApplicationContext().getString(R.string.collection_error_tip)
                    )
                    return
                }
                val imageFile = File(newMsg.image_path)
                // Files missing on disk are left out, so the upload may carry fewer files than
                // expected.
                if (imageFile.exists()) {
                    fileList.add(imageFile)
                }
            }

            MessageType.VIDEO.type -> {
                if (newMsg.local_path.isNullOrEmpty()) {
                    callback?.onFailure(
                        AppContextWrapper.getApplicationContext().getString(R.string.collection_error_tip)
                    )
                    return
                }
                val videoFile = File(newMsg.local_path)
                if (videoFile.exists()) {
                    fileList.add(videoFile)
                }
                //有首帧文件时一并上传，并清空 model 的 fileKey If there is a frame file, upload it too and clear the model's file key
                try {
                    // measureInfo is parsed with fastjson. Any parse error is printed, and the
                    // video is still uploaded without its frame.
                    if (!newMsg.measureInfo.isNullOrEmpty()) {
                        val measureModel: MeasureModel =
                            JSON.parseObject(newMsg.measureInfo, MeasureModel::class.java)
                        if (!measureModel.frameUrl.isNullOrEmpty()) {
                            val frameFile = File(measureModel.frameUrl ?: "")
                            if (frameFile.exists()) {
                                // The model's fileKey is cleared only when the frame file exists.
                                // The frame is added second, so the two-step uploader sends it as
                                // IMAGE.
                                model.fileKey = null
                                fileList.add(frameFile)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Audio and file messages take local_path like videos but never add a frame.
            MessageType.AUDIO.type, MessageType.FILE.type -> {
                if (newMsg.local_path.isNullOrEmpty()) {
                    callback?.onFailure(
                        AppContextWrapper.getApplicationContext().getString(R.string.collection_error_tip)
                    )
                    return
                }
                val videoFile = File(newMsg.local_path)
                if (videoFile.exists()) {
                    fileList.add(videoFile)
                }
            }

            else -> {
                // Any other type succeeds at once with an empty response list and uploads nothing.
                callback?.onSuccess(arrayListOf())
                return
            }
        }
        // This is reached when every collected path was missing on disk.
        if (fileList.isEmpty()) {
            callback?.onFailure(
                AppContextWrapper.getApplicationContext().getString(R.string.collection_error_tip)
            )
            return
        }
        type = getMessageType(newMsg.type)
        // Goes through the two-step uploader with isCrypto false. A video with a frame is sent as
        // VIDEO, then the frame as IMAGE, and onSuccess gets both responses.
        uploadFile(fileList, type, newMsg, callback)
    }

    private fun getDownloadPath(favoriteRecord: FavoriteRecord): String {
        // Favorite downloads are saved into the favorites folder for the record's type.
        return AttachmentManager.getFavoritePath(favoriteRecord.type)
    }

    private fun getFileName(favoriteRecord: FavoriteRecord): String {
        val fileName: String = AttachmentManager.getDownloadFileName(favoriteRecord)
        val filePath: String = AttachmentManager.getFavoritePath(favoriteRecord.type)
        val playFile = File(filePath, fileName)
        // Unlike the chat-message version, an existing file of the same name is deleted, so the
        // download writes to the same name again.
        if (playFile.exists()) {
            playFile.delete()
        }
        return fileName
    }

    private fun getDownloadMode(favoriteRecord: FavoriteRecord): DownloadModel {
        val messageType = getMessageType(favoriteRecord.type)

        //非群聊图片且没有 fileKey 时下载缩略图
        val isThumbnail: Boolean = (!favoriteRecord.isGroupChat) && messageType == MessageType.IMAGE
        // The thumbnail flag is used only when the record has no fileKey. Example: a one-to-one
        // image with a fileKey gets a timestamp name and no thumbnail. Without a fileKey it gets
        // getFileName's name and the thumbnail flag.
        var downloadThumbnail = false

        var sn: Long? = 0L
        try {
            sn = favoriteRecord.sourceId?.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var fileName = ""
        if (!favoriteRecord.fileKey.isNullOrEmpty()) {
            fileName = System.currentTimeMillis().toString()
        } else {
            fileName = getFileName(favoriteRecord)
            downloadThumbnail = isThumbnail
        }
        // No crop size is sent for favorites, so height and width are always null.
        return DownloadModel(
            downloadThumbnail, sn, getDownloadPath(favoriteRecord), fileName, null, null
        )
    }
}
