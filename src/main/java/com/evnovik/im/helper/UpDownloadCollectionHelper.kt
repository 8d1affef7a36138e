/*
 * Moves favorite message attachments to and from the server through UpDownloadInterface,
 * encrypting or decrypting around the transfer when the message is marked as crypto. Uploads go
 * through the private uploadFile or uploadGroupFile, which either send one file or send two files
 * one after another and then report both responses together. The crypto paths encrypt every file
 * with one key into temporary files, delete those files afterwards, and write the key into
 * chatMessage.fileKey on success. Downloads build a DownloadModel from the message type, the
 * crypto flag and isOriginal, then check for withdrawal and decrypt on a worker thread before
 * answering on the main thread.
 */
package com.evnovik.im.helper

import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.AttachmentManager
import com.evnovik.im.common.utils.CryptoUtils
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.Formatter
import com.evnovik.im.common.utils.OSUtils
import com.evnovik.im.common.utils.ThreadUtil
import com.evnovik.im.common.utils.UrlHelper
import com.evnovik.im.core.database.ChatCollectionMessage
import com.evnovik.im.core.database.DownloadSettingRecord
import com.evnovik.im.core.database.dao.DownloadSettingHelper
import com.evnovik.im.core.database.dao.DownloadStatus
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.model.DownloadModel
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.NewFavoriteModel
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.response.FileResponse

import com.lzy.okgo.model.Progress

import java.io.File
import java.util.ArrayList

/**
 *
 * 描述: 上传，下载帮助类
 */
object UpDownloadCollectionHelper {

    // 每次读取时重新获取下载设置
    private var downloadRecord: DownloadSettingRecord? = null
        get() {
            field = DownloadSettingHelper.getDownloadSettingRecord()
            return field
        }

    /**
     * 根据消息类型进行上传
     */
    fun upload(file: File, chatMessage: ChatCollectionMessage, callback: UpDownloadInterface.OnUploadCallback) {
        upload(arrayListOf(file), chatMessage, callback)
    }

    /**
     * 收藏类型直接上传，其他类型加密后组合上传
     */
    fun upload(list: ArrayList<File>?, chatMessage: ChatCollectionMessage, callback: UpDownloadInterface.OnUploadCallback) {

        // Returns without calling the callback when the list is null or its first file is null or
        // absent. Only the first file is checked.
        if (list?.get(0) == null || !(list[0]?.exists())!!) return

        // COLLECTION messages send only their first file through uploadFile, which uploads it
        // unencrypted as FILE type whether or not the message is crypto. Every other type is
        // encrypted with a fresh key and sent to the group receiver.
        if (chatMessage.type == MessageType.COLLECTION.type) {//文件上传
            uploadFile(list?.get(0)!!, chatMessage, callback)
        } else {//组合上传
            uploadGroupCryptoFile(list, chatMessage, callback)
        }
    }

    /**
     * 收藏加密消息时上传其本地文件
     */
    fun uploadFile(
        msg: ChatCollectionMessage,
        model: NewFavoriteModel,
        callback: UpDownloadInterface.OnUploadCallback?,
    ) {
        // Only crypto messages whose fileKey is empty, or crypto videos, are uploaded here. Every
        // other message, including non-crypto ones, falls through to onSuccess with an empty list.
        if (msg.isCrypto) {
            if (msg.fileKey.isNullOrEmpty() || msg.type == MessageType.VIDEO.type) {
                if (msg.type == MessageType.VIDEO.type) {
                    // A crypto video that already has an image_path counts as done and reports an
                    // empty success without uploading.
                    if (!msg.image_path.isNullOrEmpty()) {
                        callback?.onSuccess(ArrayList())
                        return
                    }
                }
                val list = ArrayList<File>()
                // 复制一份消息并去掉加密标记
                val message = msg.clone() as ChatCollectionMessage
                message.setIsCryptoMessage(0)
                when (message.type) {
                    MessageType.IMAGE.type -> {
                        if (message.image_path.isNullOrEmpty()) {
                            callback?.onFailure(
                                AppContextWrapper.getApplicationContext()
                                    .getString(R.string.collection_error_tip)
                            )
                            return
                        }
                        // Images upload image_path, not local_path. A path that is set but missing
                        // on disk is skipped here and caught by the empty-list check below.
                        val file = File(message.image_path)
                        if (file.exists()) {
                            list.add(file)
                        }
                    }
                    MessageType.VIDEO.type -> {
                        // Video, audio and file messages require local_path. An empty path fails
                        // at once with collection_error_tip.
                        if (message.local_path.isNullOrEmpty()) {
                            callback?.onFailure(
                                AppContextWrapper.getApplicationContext()
                                    .getString(R.string.collection_error_tip)
                            )
                            return
                        }
                        val file = File(message.local_path)
                        if (file.exists()) {
                            list.add(file)
                        }
                        // The video frame is added as a second file only if measureInfo parses and
                        // its frameUrl exists on disk. A parse error is printed and the video
                        // uploads alone.
                        try {
                            if (!message.measureInfo.isNullOrEmpty()) {
                                val measureModel = JSON.parseObject(message.measureInfo, MeasureModel::class.java)
                                if (!measureModel.frameUrl.isNullOrEmpty()) {
                                    val frameFile = File(measureModel.frameUrl)
                                    if (frameFile.exists()) {
                                        // model.fileKey is cleared as soon as the frame file is
                                        // added, before the upload starts and whatever its
                                        // outcome.
                                        model.fileKey = null
                                        list.add(frameFile)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    MessageType.AUDIO.type, MessageType.FILE.type -> {
                        if (message.local_path.isNullOrEmpty()) {
                            callback?.onFailure(
                                AppContextWrapper.getApplicationContext()
                                    .getString(R.string.collection_error_tip)
                            )
                            return
                        }
                        val file = File(message.local_path)
                        if (file.exists()) {
                            list.add(file)
                        }
                    }
                    else -> {
                        // Types with no branch above report success with an empty list and upload
                        // nothing.
                        callback?.onSuccess(ArrayList())
                        return
                    }
                }
                // Reached when every candidate path was set but missing on disk.
                if (list.isEmpty()) {
                    callback?.onFailure(
                        AppContextWrapper.getApplicationContext()
                            .getString(R.string.collection_error_tip)
                    )
                    return
                }
                // Example: a crypto video with an existing local_path and frame gives [video,
                // frame]. getMessageType maps it to VIDEO, and because isCrypto defaults to false
                // the frame is sent as IMAGE, so the callback gets two responses in that order.
                uploadFile(list, getMessageType(message.type), message, callback)
                return
            }
        }
        callback?.onSuccess(ArrayList())
    }

    /**
     * 上传单个文件
     */
    fun uploadFile(file: File,
                   chatMessage: ChatCollectionMessage,
                   callback: UpDownloadInterface.OnUploadCallback?,
    ) {
        uploadFile(
            arrayListOf(file),
            chatMessage,
            callback
        )
    }

    /**
     * 上传文件集合
     */
    fun uploadFile(list: ArrayList<File>?,
                   chatMessage: ChatCollectionMessage,
                   callback: UpDownloadInterface.OnUploadCallback?,
    ) {

        // Fails with file_does_not_exist when the list is null or its first file is null or
        // missing. Later files are not checked.
        if (list?.get(0) == null || !(list[0]?.exists())!!) {
            callback?.onFailure(MyApplication.getInstance().getString(R.string.file_does_not_exist))
            return
        }
        // Plain messages and crypto COLLECTION messages upload unencrypted with the type from
        // getMessageType. Only other crypto messages are encrypted first.
        if (!chatMessage.isCrypto) {//没有加密
            uploadFile(list, getMessageType(chatMessage.type), chatMessage, callback)
            return
        }

        if (chatMessage.type == MessageType.COLLECTION.type) {//文件上传
            uploadFile(list, getMessageType(chatMessage.type), chatMessage, callback)
            return
        } else {//组合上传
            uploadCryptoFile2(list, chatMessage, callback)
            return
        }
    }

    /**
     * 群加密文件收藏
     */
    private fun uploadGroupCryptoFile(list: ArrayList<File>?,
                                      chatMessage: ChatCollectionMessage,
                                      callback: UpDownloadInterface.OnUploadCallback,
    ) {
        // 缓存 File 集合
        val fileList = ArrayList<File>()
        // FileKey 集合
        val fileKeyList = ArrayList<Any>()

        // 生成文件加密密钥
        val fileKey = CryptoUtils.getFileKey()
        // 逐个加密文件并写入缓存
        list?.forEach { file ->
            val cryptoFile = CryptoUtils.getFile(file, fileKey)
            // writeFile puts the ciphertext in a temporary file. These copies are deleted once the
            // upload succeeds or fails.
            fileList.add(FileUtils.writeFile(cryptoFile))
            fileKeyList.add(fileKey)
        }

        // 开始上传
        uploadGroupFile(
            fileList,
            MessageType.FILE,
            chatMessage,
            object : UpDownloadInterface.OnUploadCallback {
                // Only the ciphertext copies in fileList are deleted before the failure is passed
                // on. chatMessage.fileKey keeps its previous value.
                override fun onFailure(msg: String) {
                    fileList.forEach { it.delete() }
                    callback.onFailure(msg)
                }

                override fun onProgress(progress: Progress) {
                    callback.onProgress(progress)
                }

                override fun onSuccess(data: ArrayList<FileResponse>) {
                    for (i in fileList.indices) {
                        val file: File = fileList[i]
                        // 删除加密后的缓存文件
                        file.also {
                            it.delete()
                        }
                    }
                    // The key is stored as cryptKey and ivString joined by a comma. It is written
                    // only after the upload succeeds and before the caller's onSuccess runs, so
                    // the caller already sees it on chatMessage.
                    chatMessage.fileKey = fileKey!!.cryptKey + "," + fileKey.ivString
                    callback.onSuccess(data)
                }
            }
        )
    }

    /**
     * 加密文件上传
     */
    private fun uploadCryptoFile2(
        list: ArrayList<File>?,
        chatMessage: ChatCollectionMessage,
        callback: UpDownloadInterface.OnUploadCallback?,
    ) {
        // 缓存 File 集合
        val fileList = ArrayList<File>()
        // FileKey 集合
        val fileKeyList = ArrayList<Any>()

        // 生成文件加密密钥
        val fileKey = CryptoUtils.getFileKey()
        // 逐个加密文件并写入缓存
        list?.forEach { file ->
            val cryptoFile = CryptoUtils.getFile(file, fileKey)
            // writeFile puts the ciphertext in a temporary file. These copies are deleted once the
            // upload succeeds or fails.
            fileList.add(FileUtils.writeFile(cryptoFile))
            fileKeyList.add(fileKey)
        }

        // 开始上传
        uploadFile(
            fileList,
            MessageType.FILE,
            chatMessage,
            object : UpDownloadInterface.OnUploadCallback {
                // On failure only the temporary ciphertext files are removed, and
                // chatMessage.fileKey is not changed.
                override fun onFailure(msg: String) {
                    fileList.forEach { it.delete() }
                    if (callback != null) {
                        callback.onFailure(msg)
                    }
                }

                override fun onProgress(progress: Progress) {
                    if (callback != null) {
                        callback.onProgress(progress)
                    }
                }

                // Unlike the group variant, this goes through uploadFile with isCrypto true. A
                // second file is therefore also typed FILE, and the receiver comes from
                // getUploadModel rather than always from roomid.
                override fun onSuccess(data: ArrayList<FileResponse>) {
                    for (i in fileList.indices) {
                        val file: File = fileList[i]
                        // 删除加密后的缓存文件
                        file.also {
                            it.delete()
                        }
                    }
                    // Same key format as the group variant, cryptKey and ivString joined by a
                    // comma, set before the callback is told of success.
                    chatMessage.fileKey = fileKey!!.cryptKey + "," + fileKey.ivString
                    if (callback != null) {
                        callback.onSuccess(data)
                    }
                }
            },
            true
        )
    }

    /**
     * 上传文件
     *
     * @param list        文件集合
     * @param type        类型
     * @param chatMessage 消息实体类
     * @param callback    回调
     */
    private fun uploadFile(
        list: ArrayList<File>,
        type: MessageType,
        chatMessage: ChatCollectionMessage,
        callback: UpDownloadInterface.OnUploadCallback?,
        isCrypto: Boolean = false,
    ) {
        // With two or more files, only list[0] and list[1] are sent, strictly one after the other.
        // The second upload starts inside the first one's onSuccess, and the caller gets a single
        // onSuccess carrying both responses. The list must not be empty, and every caller checks
        // this first.
        if (list.size > 1) {
            val resultList = ArrayList<FileResponse>()
            val uploadModel = getUploadModel(list[0], type, chatMessage)
            UpDownloadInterface.uploadFile(uploadModel, object : UpDownloadInterface.OnUploadCallback {
                override fun onFailure(msg: String) {
                    if (callback != null) {
                        callback.onFailure(msg)
                    }
                }

                override fun onProgress(progress: Progress) {
                    if (callback != null) {
                        callback.onProgress(progress)
                    }
                }

                override fun onSuccess(data: ArrayList<FileResponse>) {
                    // Only the first response of each upload is kept, so resultList holds one
                    // entry per file, in list order.
                    resultList.add(data[0])
                    val uploadModel2 = getUploadModel(
                        list[1],
                        if (isCrypto) {
                            type
                        } else {
                            MessageType.IMAGE
                        },
                        chatMessage
                    )
                    UpDownloadInterface.uploadFile(uploadModel2, object : UpDownloadInterface.OnUploadCallback {
                        override fun onFailure(msg: String) {
                            if (callback != null) {
                                callback.onFailure(msg)
                            }
                        }

                        override fun onProgress(progress: Progress) {
                            if (callback != null) {
                                callback.onProgress(progress)
                            }
                        }

                        override fun onSuccess(data: ArrayList<FileResponse>) {
                            resultList.add(data[0])
                            if (callback != null) {
                                callback.onSuccess(resultList)
                            }
                        }
                    })
                }
            })
        } else {
            // A single file goes straight through with the caller's callback, so its onSuccess
            // data comes directly from UpDownloadInterface.
            UpDownloadInterface.uploadFile(getUploadModel(list[0], type, chatMessage), callback)
        }
    }

    /**
     * 上传群聊文件
     */
    private fun uploadGroupFile(
        list: ArrayList<File>,
        type: MessageType,
        chatMessage: ChatCollectionMessage,
        callback: UpDownloadInterface.OnUploadCallback?,
    ) {
        // Same two-step sequence as uploadFile, except that each UploadModel uses
        // AppSharePre.getId() as sender and the group prefix plus roomid as receiver. It carries
        // no backId, and both files share one type.
        if (list.size > 1) {
            val resultList = ArrayList<FileResponse>()
            val uploadModel = UploadModel(
                file = list[0], type = type, sender = AppSharePre.getId(),
                receiver = Formatter.getGroupType() + chatMessage.roomid
            )
            UpDownloadInterface.uploadFile(uploadModel, object : UpDownloadInterface.OnUploadCallback {
                override fun onFailure(msg: String) {
                    if (callback != null) {
                        callback.onFailure(msg)
                    }
                }

                override fun onProgress(progress: Progress) {
                    if (callback != null) {
                        callback.onProgress(progress)
                    }
                }

                override fun onSuccess(data: ArrayList<FileResponse>) {
                    // A null first response is skipped, so resultList can hold fewer entries than
                    // the number of files uploaded.
                    val response = data.get(0)
                    if (response != null) {
                        resultList.add(response)
                    }

                    val uploadModel = UploadModel(
                        file = list[1], type = type, sender = AppSharePre.getId(),
                        receiver = Formatter.getGroupType() + chatMessage.roomid
                    )
                    UpDownloadInterface.uploadFile(uploadModel, object : UpDownloadInterface.OnUploadCallback {
                        override fun onFailure(msg: String) {
                            if (callback != null) {
                                callback.onFailure(msg)
                            }
                        }

                        // Progress of the second file is not forwarded, so the caller only sees
                        // progress for the first file.
                        override fun onProgress(progress: Progress) {
                        }

                        override fun onSuccess(data: ArrayList<FileResponse>) {
                            val response = data.get(0)
                            if (response != null) {
                                resultList.add(response)
                            }
                            if (callback != null) {
                                callback.onSuccess(resultList)
                            }
                        }
                    })
                }
            })
        } else {
            val uploadModel =
                UploadModel(
                    file = list.get(0), type = type, sender = AppSharePre.getId(),
                    receiver = Formatter.getGroupType() + chatMessage.roomid
                )
            // A single file is sent with the caller's callback unchanged.
            UpDownloadInterface.uploadFile(uploadModel, callback)
        }
    }

    /**
     * 复制文件到收藏目录
     */
    fun copyFile(chatMessage: ChatCollectionMessage) {
        // Starts a new thread for each call and returns at once. There is no callback, so the
        // caller is not told whether any copy succeeded.
        val favoriteFileCopier = FavoriteFileCopier(chatMessage)
        val thread = Thread(favoriteFileCopier)
        thread.start()
    }

    /**
     * Maps message types to upload types: AUDIO and VIDEO become VIDEO, LOCATION and IMAGE become
     * IMAGE, and everything else, COLLECTION and FILE included, becomes FILE.
     */
    private fun getMessageType(s: String): MessageType {
        var messageType: MessageType
        if (s == MessageType.AUDIO.type||s== MessageType.VIDEO.type) {
            messageType = MessageType.VIDEO
        } else if (s == MessageType.LOCATION.type||s == MessageType.IMAGE.type ) {
            messageType = MessageType.IMAGE
        } else {
            messageType = MessageType.FILE
        }
        return messageType
    }


    /**
     * 获取上传Model
     */
    private fun getUploadModel(
        file: File,
        type: MessageType,
        chatMessage: ChatCollectionMessage,
    ): UploadModel {
        var sender = chatMessage.sender
        // A null or empty receiver is replaced by the group prefix plus roomid. Sender and backId
        // are taken from the message as they are.
        var receiver = if (chatMessage.receiver.isNullOrEmpty()) {
            Formatter.getGroupType() + chatMessage.roomid
        } else {
            chatMessage.receiver
        }
        val backId = chatMessage.backId
        return UploadModel(file = file, type = type, sender = sender, receiver = receiver, backId = backId)
    }

    /**
     * 文件下载
     */
    fun downloadFile(
        chatMessage: ChatCollectionMessage,
        callback: UpDownloadInterface.OnDownloadCallback,
        isFrame: Boolean = false,
    ) {

        UpDownloadInterface.downloadFile(
            getDownloadMode(chatMessage, isFrame),
            object : UpDownloadInterface.OnDownloadCallback {
                override fun onProgress(progress: Progress) {
                    callback.onProgress(progress)
                }

                override fun onSuccess(file: File?) {
                    // Post-download work runs on a new thread because it reads the database and
                    // may decrypt. Results are posted back to the main thread.
                    Thread {
                        var chatMsg = MessageDao.getMessage(chatMessage.messageId)
                        // If the message was withdrawn during the download, its file is deleted
                        // and the caller gets no callback at all, neither success nor failure.
                        if (chatMsg?.type == MessageType.WITHDRAW.type) {
                            if (file != null) {
                                file.delete()
                            }
                            return@Thread
                        }
                        // A null or already-missing downloaded file is reported as
                        // file_does_not_exist on the main thread.
                        if (file != null && file.exists()) {
                            var deFile = file
                            if (chatMessage.isCrypto &&
                                chatMessage.type != MessageType.COLLECTION.type
                            ) {//解密
                                // Crypto messages other than COLLECTION are decrypted. If decrypt
                                // returns null, the downloaded file is delivered as it is.
                                val decryptFile = ChatHelper.decrypt(chatMessage, file, isFrame)
                                if (decryptFile != null) {
                                    deFile = decryptFile
                                }
                            }
                            ThreadUtil.executeMainThread(Runnable {
                                callback.onSuccess(deFile)
                            })
                        } else {
                            ThreadUtil.executeMainThread(Runnable {
                                callback.onFailure(
                                    MyApplication.getContext()
                                        .getString(R.string.file_does_not_exist)
                                )
                            })

                        }

                    }.start()

                }

                override fun onFailure(msg: String) {
                    // Failures for withdrawn messages are dropped. Unlike onSuccess, this database
                    // lookup and the callback run on the thread that delivers onFailure, not on a
                    // new thread.
                    var chatMsg = MessageDao.getMessage(chatMessage.messageId)
                    if (chatMsg?.type == MessageType.WITHDRAW.type) {
                        return
                    }
                    callback.onFailure(msg)
                }
            })
    }

    /**
     * 根据消息获取上传下载模型
     */
    private fun getDownloadMode(
        chatMessage: ChatCollectionMessage,
        isFrame: Boolean,
    ): DownloadModel {
        val originalPath = getDownloadPath(chatMessage, isFrame)
        val fileName: String
        val messageType = getMessageType(chatMessage.type)
        var cropModel: MeasureModel? = null
        // Crop is requested for IMAGE and LOCATION messages, which both map to IMAGE, except in
        // crypto group chats, where it is always false.
        val isCrop =
            if (chatMessage.isGroupChat && chatMessage.isCrypto) false else messageType == MessageType.IMAGE
        var sourceId: Long? = 0L
        // A null sourceId gives null. A string that is not a number prints the exception and
        // leaves 0L.
        try {
            sourceId = chatMessage.sourceId?.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Plain messages and COLLECTION messages take this branch. Other crypto messages always
        // get a timestamp file name and no crop size, so height and width stay null.
        if (!(chatMessage.isCrypto) || (chatMessage.type) == MessageType.COLLECTION.type) {//没有加密的处理
            if (isFrame) {//视频帧的处理
                fileName = System.currentTimeMillis().toString()
                var url = ""
                // For the frame of a non-original video, the file id comes from the userFileId
                // parameter of frameUrl in measureInfo instead of from sourceId.
                if ((chatMessage.type) == MessageType.VIDEO.type && !(chatMessage.isOriginal)) {
                    val frameModelUrl =
                        Gson().fromJson(chatMessage.measureInfo, MeasureModel::class.java)
                    if (frameModelUrl != null) {
                        url = frameModelUrl.frameUrl ?: ""
                    }
                    sourceId = UrlHelper.urlSplit(url, "userFileId")?.toLong()
                }
            } else {
                // Non-original images and locations download a cropped size that BitmapHelper
                // computes from measureInfo. Originals leave cropModel null, so no size is sent.
                if (isCrop && !(chatMessage.isOriginal)) {//缩略图
                    cropModel =
                        Gson().fromJson(chatMessage.measureInfo, MeasureModel::class.java)
                    cropModel =
                        BitmapHelper.getCropImageSize(cropModel)
                }
                // getFileName checks the same directory that getDownloadPath chose, and renames
                // the file if one already exists there.
                fileName = getFileName(chatMessage)//获取名字
            }
        } else {//加密的处理
            fileName = System.currentTimeMillis().toString()
            var url = ""
            if ((chatMessage.type) == MessageType.VIDEO.type && !(chatMessage.isOriginal)) {//视频帧的处理
                val frameModelUrl =
                    Gson().fromJson(chatMessage.measureInfo, MeasureModel::class.java)
                if (frameModelUrl != null) {
                    url = frameModelUrl.frameUrl ?: ""
                }
                // Same frame-id lookup as in the plain branch, applied to crypto videos that are
                // not original.
                sourceId = UrlHelper.urlSplit(url, "userFileId")?.toLong()
            }
        }
        // The isCrop result is what goes into DownloadModel.type.
        return DownloadModel(
            type = isCrop,
            userFileId = sourceId,
            filePath = originalPath,
            fileName = fileName,
            height = cropModel?.height,
            width = cropModel?.width
        )
    }

    /**
     * 下载位置图片
     */
    fun downloadLocationImg(
        chatMessage: ChatCollectionMessage,
        callback: UpDownloadInterface.OnDownloadCallback?,
    ) {
        var sourceId: Long? = 0L
        try {
            sourceId = chatMessage.sourceId?.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The name is fixed per messageId, so a repeat download targets the same file, unlike
        // getFileName, which renames on a conflict.
        val fileName = "Nimbo_" + (chatMessage.messageId) + ".jpg"
        // The callback is passed straight through: unlike downloadFile, there is no withdrawal
        // check, no decryption and no switch to the main thread.
        UpDownloadInterface.downloadFile(
            DownloadModel(
                type = true,
                userFileId = sourceId,
                filePath = getDownloadPath(chatMessage),
                fileName = fileName
            ), callback
        )
    }

    /**
     * 获取下载路径
     */
    private fun getDownloadPath(
        chatMessage: ChatCollectionMessage,
        isFrame: Boolean = false,
    ): String {
        // Crypto files, frames of non-original messages and non-original images go to the app's
        // filesDir. Everything else goes to the per-type download directory. Example: a plain
        // non-original VIDEO with isFrame false uses getPath, but with isFrame true it uses
        // filesDir.
        var filePath: String
        //加密文件、非原图的视频帧和图片下载到应用文件目录
        filePath =
            if (chatMessage.isCrypto) {
                MyApplication.getInstants().filesDir.absolutePath
            } else {
                if (isFrame && !chatMessage.isOriginal) {
                    MyApplication.getInstants().filesDir.absolutePath
                } else {
                    if (!chatMessage.isOriginal) {
                        if (chatMessage.type == MessageType.IMAGE.type) {
                            MyApplication.getInstants().filesDir.absolutePath
                        } else {
                            getPath(chatMessage.type)
                        }
                    } else {
                        getPath(chatMessage.type)
                    }
                }
            }
        return filePath
    }

    /**
     * 获取文件名称，文件已存在时生成新名称
     */
    private fun getFileName(
        chatMessage: ChatCollectionMessage,
    ): String {
        var fileName: String = AttachmentManager.getDownloadFileName(chatMessage)
        var downloadPath: String = ""
        // Picks the same directory that getDownloadPath would choose for a non-crypto, non-frame
        // download, so the existence check looks where the file will be written.
        if (!chatMessage.isOriginal && chatMessage.type == MessageType.IMAGE.type) {
            downloadPath = MyApplication.getInstants().filesDir.absolutePath
        } else {
            downloadPath = AttachmentManager.getDownloadPath(chatMessage.type)
        }

        val outputFile = File(downloadPath, fileName)
        if (outputFile != null && outputFile.exists()) {
            // The suffix starts at the first dot, so report.tar.gz keeps .tar.gz, and a name
            // without a dot gets no suffix. The replacement name uses the current milliseconds and
            // is not checked again.
            val start = fileName.indexOf(".")
            val end = fileName.length
            val suffix = if (start >= 0) fileName.substring(start, end) else ""
            fileName = "Nimbo_" + System.currentTimeMillis() + suffix
        }
        return fileName
    }

    //根据消息类型获取下载路径
    private fun getPath(string: String): String {
        // Every branch returns AttachmentManager.getDownloadPath for the given type.
        if (string.equals(MessageType.IMAGE.type)) {
            return AttachmentManager.getDownloadPath(string);
        } else if (string.equals(MessageType.VIDEO.type)) {
            return AttachmentManager.getDownloadPath(string);
        } else {
            return AttachmentManager.getDownloadPath(string);
        }
    }

    /**
     * 判断是否可以下载文件
     */
    fun isDownload(downloadStatus: Int): Boolean {
        var isDownload = false

        // wifi allows downloads only while Wi-Fi is connected, and wifiAndCellular always allows
        // them. closed, or any status not listed here, refuses.
        if (downloadStatus == DownloadStatus.wifi.type) {
            isDownload = OSUtils.isWifiConnect(MyApplication.getContext())
        } else if (downloadStatus == DownloadStatus.wifiAndCellular.type) {
            isDownload = true
        } else if (downloadStatus == DownloadStatus.closed.type) {
            isDownload = false
        }
        return isDownload
    }
}
