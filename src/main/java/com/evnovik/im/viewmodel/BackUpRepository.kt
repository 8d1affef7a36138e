/*
 * Builds an encrypted chat backup, uploads it, and restores one into the local database, reporting
 * every step through one Callback. loadData shows the six categories, then measures each one's
 * size on the executor; changeItems and setFileSize turn the chosen categories into a total size.
 * For a backup, generatedBackUpRecord remembers the previous backup file id and calls backUp,
 * which exports, zips, uploads and registers the new file. postBackUp then deletes the older file.
 * For a restore, recovery(t) downloads and unzips the archive, and recovery(callback) writes
 * messages, conversations and call logs back. The fields types, isEnd, oldFileId and the size
 * counters are shared between these steps without locking.
 */
package com.evnovik.im.viewmodel

import com.google.gson.Gson
import com.lzy.okgo.model.Progress
import com.alibaba.fastjson.JSON
import com.leo618.zip.IZipCallback
import com.evnovik.im.R
import com.evnovik.im.activity.BackUpActivity.Companion.BACKUP_COMPLETE
import com.evnovik.im.activity.BackUpActivity.Companion.BACKUP_FAIL
import com.evnovik.im.activity.BackUpActivity.Companion.BACKUP_PROGRESS
import com.evnovik.im.activity.BackUpActivity.Companion.BACKUP_START
import com.evnovik.im.activity.BackUpSelectActivity.Companion.AUDIO_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.CALL_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.FILE_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.IMAGE_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.TEXT_TYPE
import com.evnovik.im.activity.BackUpSelectActivity.Companion.VIDEO_TYPE
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.ext.decimalFormat
import com.evnovik.im.common.ext.formatCurrent
import com.evnovik.im.common.ext.formatOldDate
import com.evnovik.im.common.ext.formatTotal
import com.evnovik.im.common.ext.progressValue
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.net.UserInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.BackUtils
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.FolderUtil
import com.evnovik.im.common.utils.Formatter
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.StringUtils
import com.evnovik.im.core.database.CallLog
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.CallLogDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.BackUpConversation
import com.evnovik.im.core.model.BackUpItem
import com.evnovik.im.core.model.BackUpMessage
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.response.BackUpResponse
import com.evnovik.im.core.response.FileResponse
import com.evnovik.im.core.utils.MediaFileUtil
import com.evnovik.im.viewmodel.data.BackUpUiModel
import java.io.File
import java.util.Calendar
import java.util.concurrent.Executor
import org.litepal.crud.DataSupport

/**
 * Database scans, exports and unzips are each posted to executor. Upload and download progress
 * arrives through the network interfaces' own callbacks.
 */
class BackUpRepository(internal val executor: Executor) {
    /**
     * The file id of the backup record that existed before this run, set by generatedBackUpRecord.
     * After the new record is saved, postBackUp deletes this file. A failed record request leaves
     * the earlier value in place.
     */
    private var oldFileId: Long? = null
    /**
     * Set to false while calculation is scanning. changeItems recalculates the size only after the
     * scan finishes. Until then, the final setFileSize call in calculation picks up whatever types
     * holds at that moment.
     */
    private var isEnd: Boolean = false
    private val TAG = BackUpRepository::class.java.simpleName

    /**
     * Byte counts per category, filled by calculation and summed by setFileSize. textTypeSize and
     * callTypeSize are assigned outright; the other four are added to.
     */
    private var callTypeSize: Long = 0
    private var fileTypeSize: Long = 0
    private var audioTypeSize: Long = 0
    private var imageTypeSize: Long = 0
    private var videoTypeSize: Long = 0
    private var textTypeSize: Long = 0
    /**
     * Read once on first use. Its id tells the user's own messages apart from received ones in
     * both export and import.
     */
    internal val userInfo: UserInfo by lazy { AppSharePre.getPersonalInfo() }

    /**
     * Posts the item list at once so the screen can render, then starts the slower size scan. The
     * text and video items pass two extra flags; the other items use the constructor defaults.
     */
    fun loadData(callback: Callback) {
        val context = AppContextWrapper.applicationContext
        val text = context.getString(R.string.text)
        val audio = context.getString(R.string.audio)
        val image = context.getString(R.string.image)
        val file = context.getString(R.string.file)
        val video = context.getString(R.string.video)
        val callLog = context.getString(R.string.call_log)
        val result = arrayListOf(
            BackUpItem(text, TEXT_TYPE, true, false),
            BackUpItem(audio, AUDIO_TYPE),
            BackUpItem(image, IMAGE_TYPE),
            BackUpItem(file, FILE_TYPE),
            BackUpItem(video, VIDEO_TYPE, false, false),
            BackUpItem(callLog, CALL_TYPE),
        )
        callback.onResult(BackUpUiModel(result))
        calculation(callback)
    }

    /**
     * Writes the current messages, conversations and call logs to the BackUtils files and uses
     * their lengths on disk as the text and call sizes. Attachment sizes come from each message's
     * stored fileSize.
     */
    private fun calculation(callback: Callback) {
        val runnable = object : Runnable {
            override fun run() {
                isEnd = false
                // The selection is reset to text only. Unless changeItems replaces it before the
                // scan ends, setFileSize reports only the text size.
                types = arrayListOf<Int>(TEXT_TYPE)

                val allMessage =
                    DataSupport.where("isDelete=?", "0").find(ChatMessage::class.java)
                val fileAllMessage = MessageDao.getFileAllMessage()
                val conversationList = DataSupport.findAll(Conversation::class.java)
                // The cursor only serves as a null check for the call log table; the list itself
                // is fetched again below with the same date bound.
                val callCursor = CallLogDao.getAllCallLogsCursor(formatOldDate(30))
                // With no undeleted messages, nothing is written and the counters keep their
                // previous values, but isEnd and the size post still happen.
                if (!allMessage.isNullOrEmpty()) {
                    BackUtils.writeMessage(JSON.toJSONString(allMessage))
                    if (conversationList != null) {
                        BackUtils.writeConversation(JSON.toJSONString(conversationList))
                    }
                    if (callCursor != null) {
                        BackUtils.writeCallLog(GsonHelper.toJson(CallLogDao.getAllCallLogs(formatOldDate(30))))
                    }
                    // The text size is the byte length of the two JSON files just written.
                    // Location attachments are added to it below because they are always backed
                    // up.
                    textTypeSize =
                        (BackUtils.messageFilePath.length() + BackUtils.conversationFilePath.length()).toLong()
                    // File.length() gives 0 for a file that does not exist, so the call size is 0
                    // when no call log was written.
                    callTypeSize = BackUtils.callLogFilePath.length()
                    // A fileSize that is not a valid long counts as 0. For example, image messages
                    // with "1024", "2048" and "abc" add 3072 to imageTypeSize.
                    fileAllMessage?.forEach {
                        val fileSize =
                            if (StringUtils.isValidLong(it.fileSize)) it.fileSize.toLong() else 0L
                        when {
                            // Location attachments are measured from the real file on disk, not
                            // from fileSize. A missing file adds nothing.
                            it.type == MessageType.LOCATION.type -> {
                                it.local_path?.let { path ->
                                    val oldFile = File(path)
                                    if (oldFile.exists()) {
                                        textTypeSize += oldFile.length()
                                    }
                                }
                            }
                            it.type == MessageType.FILE.type -> {
                                fileTypeSize += fileSize
                            }
                            it.type == MessageType.AUDIO.type -> {
                                audioTypeSize += fileSize
                            }
                            it.type == MessageType.IMAGE.type -> {
                                imageTypeSize += fileSize
                            }
                            it.type == MessageType.VIDEO.type -> {
                                videoTypeSize += fileSize
                            }
                        }
                    }
                }
                // Closed on every path, including when no messages were found.
                callCursor?.close()
                // isEnd is set before the size is posted, so a changeItems call from here on posts
                // its own total.
                isEnd = true
                setFileSize(callback)
            }
        }
        executor.execute(runnable)
    }

    // 该类型的附件是否在所选的备份类型中，位置消息总是备份
    internal fun checkFileType(type: String): Boolean {
        // VIDEO and every other type fall through to false, as does a null selection, so only
        // location, file, audio and image attachments can pass.
        return when {
            type == MessageType.LOCATION.type -> true
            type == MessageType.FILE.type -> types?.contains(FILE_TYPE) ?: false
            type == MessageType.AUDIO.type -> types?.contains(AUDIO_TYPE) ?: false
            type == MessageType.IMAGE.type -> types?.contains(IMAGE_TYPE) ?: false
            else -> false
        }
    }

    /**
     * Canonical paths resolve "..", so "../x" cannot escape. Adding the separator keeps a sibling
     * folder such as "/a/img2" from matching the base "/a/img/".
     */
    private fun isInsideFolder(folder: String, file: File): Boolean {
        val base = File(folder).canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    private fun isRtcType(type: String): Boolean {
        return type == MessageType.RTC_AUDIO.type || type == MessageType.RTC_VIDEO.type
    }

    /**
     * The categories currently selected. It is written by calculation, changeItems and backUp, and
     * read by checkFileType and setFileSize.
     */
    internal var types: ArrayList<Int>? = null
    /**
     * Runs the whole export on the executor: message and conversation JSON with percentage
     * progress, the call log, copies of recent attachments, then zipping. On success it hands over
     * to uploadBackUp.
     */
    fun backUp(types: ArrayList<Int>?, callback: Callback) {
        val r = Runnable {
            // Stored first so that checkFileType, called for each message below, sees this
            // selection.
            this.types = types
            BackUtils.clearFile()
            postUp(callback, BACKUP_START)
            val calendar = Calendar.getInstance()
            // Calendar is lenient by default, so subtracting 7 from day 3 of the year rolls back
            // into late December of the previous year rather than failing.
            calendar[Calendar.DAY_OF_YEAR] -= 7
            // 只复制七天内的附件
            val sevenDays = calendar.timeInMillis
            // Maps each copied attachment's file name to its path. A later attachment with the
            // same name is copied under a generated name instead, so the first copy is not
            // overwritten.
            val hashMap = HashMap<String, String>()
            // True when CALL_TYPE is NOT selected, which yields an empty call list. A null types
            // gives null == -1, which is false, so call logs are exported in that case.
            val isCall = types?.indexOf(CALL_TYPE) == -1
            val messageList =
                DataSupport.where("isDelete=?", "0").find(ChatMessage::class.java)
            var progress: Double
            val context = AppContextWrapper.applicationContext
            if (messageList != null) {
                val messageBackUpList = ArrayList<BackUpMessage>()
                val conversationBackUpList = ArrayList<BackUpConversation?>()
                // Only conversations whose hidden flag is 0 are exported. The message query above
                // has no such filter.
                val allConversations = DataSupport.where("hidden = ?", 0.toString())
                    .find(Conversation::class.java)
                val callList = if (isCall) ArrayList<CallLog>() else
                    CallLogDao.getAllCallLogs(formatOldDate(30))
                // This is one percent of the item count, so index / totalProgress is a percentage.
                // For example, 150 messages and 50 conversations give 2.0, and message index 99
                // shows 49.5%.
                val totalProgress = (messageList.size + (allConversations?.size ?: 0)).toFloat() / 100
                // Each message is serialised with fastjson and parsed by Gson into BackUpMessage,
                // which copies every field whose JSON name matches.
                messageList.forEachIndexed { index, chatMessage ->
                    val backUpMessage = Gson().fromJson(
                        JSON.toJSONString(chatMessage),
                        BackUpMessage::class.java
                    )
                    // An attachment is copied only if the message is newer than seven days, is
                    // crypto, and its type passes checkFileType.
                    if (chatMessage.timestamp > sevenDays && chatMessage.isCrypto && checkFileType(chatMessage.type)) {
                        chatMessage.local_path?.let { path ->
                            val file = File(path)
                            if (file.exists()) {
                                // For example, the second "a.jpg" image becomes "image_" + backId
                                // + "." + the getFileType2 result. A clashing name of any type not
                                // listed here gets an empty name.
                                val realName = if (hashMap.containsKey(file.name)) {
                                    when {
                                        chatMessage.type == MessageType.FILE.type -> {
                                            "file_" + backUpMessage.backId + "." +
                                                    MediaFileUtil.getFileType2(file.name)
                                        }
                                        chatMessage.type == MessageType.AUDIO.type -> {
                                            "audio_" + backUpMessage.backId + "." +
                                                    MediaFileUtil.getFileType2(file.name)
                                        }
                                        chatMessage.type == MessageType.LOCATION.type || chatMessage.type == MessageType.IMAGE.type -> {
                                            "image_" + backUpMessage.backId + "." +
                                                    MediaFileUtil.getFileType2(file.name)
                                        }
                                        else -> ""
                                    }
                                } else {
                                    file.name
                                }
                                // Directories are neither copied nor recorded. realFilePath holds
                                // only the name inside the backup, which recovery later resolves
                                // under a per-type folder.
                                if (!file.isDirectory) {
                                    hashMap[file.name] = file.absolutePath
                                    backUpMessage.realFilePath = realName
                                    // 复制到文件
                                    BackUtils.copyFile(
                                        file.absolutePath,
                                        backUpMessage.realFilePath
                                    )
                                }
                            }
                        }
                    }
                    // Set by hand from roomid; recovery relies on this value to check the message
                    // against known friends and groups.
                    backUpMessage.roomId = chatMessage.roomid
                    if (!chatMessage.isCrypto) {
                        //非加密消息的 cryptoType 置为0
                        backUpMessage.cryptoType = 0
                    }
                    if (chatMessage.type == MessageType.RTC_VIDEO.type || chatMessage.type == MessageType.RTC_AUDIO.type) {
                        backUpMessage.rtcStatus = chatMessage.rtcStatus?.toInt() ?: -1
                    }
                    when {
                        // Crypto system notices are dropped. The user's own messages are kept only
                        // when sendState is 1, and every received message is kept.
                        chatMessage.type == MessageType.SYSTEM.type && chatMessage.operType == SystemPushStatus.crypto.type -> {}
                        chatMessage.sender == userInfo.id -> {
                            if (chatMessage.sendState == 1) {
                                messageBackUpList.add(backUpMessage)
                            }
                        }
                        else -> {
                            messageBackUpList.add(backUpMessage)
                        }
                    }
                    // Computed after the message is handled, so the last message shows just under
                    // its share of the total, not 100%.
                    progress = index.toDouble() / totalProgress
                    onProgress(
                        callback,
                        context.getString(R.string.exporting) + "(${
                            decimalFormat(
                                progress
                            )
                        }%)"
                    )
                }
                // The whole list is written at once after the loop, replacing the earlier partial
                // file written by calculation.
                BackUtils.writeMessage(GsonHelper.toJson(messageBackUpList))
                allConversations.forEachIndexed { index, conversation ->
                    val backUpConversation = Gson().fromJson(
                        GsonHelper.toJson(conversation),
                        BackUpConversation::class.java
                    )
                    // Flags become "1"/"0" strings and chatType becomes "singleChat" or
                    // "groupChat". Recovery reverses this by checking for "1" and by prefix
                    // matching.
                    backUpConversation?.isAtMe = if (conversation.isAtMe == "true") "1" else "0"
                    backUpConversation?.isEncrypted = if (conversation.isEncrypted) "1" else "0"
                    backUpConversation?.chatType =
                        if (conversation.chatType == "single") "singleChat" else "groupChat"
                    // Offset by the message count, so conversations continue the same percentage
                    // scale.
                    progress = (index + messageList.size).toDouble() / totalProgress
                    conversationBackUpList.add(backUpConversation)
                    onProgress(
                        callback,
                        context.getString(R.string.exporting) + "(${
                            decimalFormat(
                                progress
                            )
                        }%)"
                    )
                }
                BackUtils.writeConversation(GsonHelper.toJson(conversationBackUpList))
                BackUtils.writeCallLog(GsonHelper.toJson(callList))
                // Zips the working folder. Its progress is shown under a separate label, a failure
                // posts BACKUP_FAIL, and success posts the zip path as state 2 before the upload
                // starts.
                BackUtils.zipFolder(object : IZipCallback {
                    override fun onStart() {
                        //压缩开始
                    }

                    override fun onProgress(percentDone: Int) {
                        //压缩进度
                        onProgress(
                            callback, context.getString(R.string.compression_encryption) +
                                    "($percentDone%)"
                        )
                    }

                    override fun onFinish(success: Boolean) {
                        //压缩结束
                        if (!success) {
                            postUp(callback, BACKUP_FAIL)
                            return
                        }
                        callback.onResult(BackUpUiModel(uiState = BackUpViewModel.UiState(2, filePath = BackUtils.backUpFileZip.absolutePath)))
                        onProgress(callback, context.getString(R.string.uploading))
                        uploadBackUp(callback)
                    }
                })
            }
        }
        executor.execute(r)
    }

    /**
     * Uploads the zip as a FILE item from the current user. It takes the id of the first returned
     * file and passes it to postBackUp; an upload failure posts BACKUP_FAIL.
     */
    internal fun uploadBackUp(callback: Callback) {
        val uploadModel = UploadModel(
            file = BackUtils.backUpFileZip,
            messageType = MessageType.FILE,
            sender = AppSharePre.getId()
        )
        UpDownloadInterface.uploadFile(uploadModel, object : UpDownloadInterface.OnUploadCallback {
            override fun onSuccess(data: ArrayList<FileResponse>) {
                val fileResponse = data[0]
                postBackUp(fileResponse?.id, callback)
            }

            // The result reads as the label, then current/total, then the percentage in brackets.
            // Any null part is printed as "null".
            override fun onProgress(progress: Progress?) {
                val value =
                    AppContextWrapper.applicationContext.getString(R.string.backing_up_unit) + progress?.formatCurrent() + '/' +
                            progress?.formatTotal() + ' ' + '(' + progress?.progressValue() + "%)"
                onProgress(callback, value)
            }

            override fun onFailure(msg: String?) {
                postUp(callback, BACKUP_FAIL)
            }
        })
    }

    /**
     * Registers the uploaded file id and the zip's byte length with the server, sending 0 when the
     * id is null. Only one file survives: success deletes the previous backup file, failure
     * deletes the one just uploaded.
     */
    private fun postBackUp(fileId: Long?, callback: Callback) {
        UserInterface.backUpRecord(
            fileId ?: 0,
            BackUtils.backUpFileZip.length(),
            object : BaseRequestCallback<Any>() {
                override fun onSuccess(data: Any) {
                    // Completion is posted before the old file is deleted, so the deletion's
                    // result never changes what the user sees.
                    postUp(callback, BACKUP_COMPLETE)
                    UpDownloadInterface.deleteFile(oldFileId)
                }

                override fun onFailure(code: Int?, msg: String?) {
                    super.onFailure(code, msg)
                    postUp(callback, BACKUP_FAIL)
                    UpDownloadInterface.deleteFile(fileId)
                }
            }
        )
    }

    /**
     * Adds up the counters of the selected categories. For example, [TEXT, IMAGE] with 10000 and
     * 3072 bytes gives 13072 before formatting; a null selection gives 0.
     */
    private fun setFileSize(callback: Callback) {
        var totalSize = 0L
        types?.forEach {
            totalSize += when (it) {
                TEXT_TYPE -> textTypeSize
                AUDIO_TYPE -> audioTypeSize
                IMAGE_TYPE -> imageTypeSize
                FILE_TYPE -> fileTypeSize
                VIDEO_TYPE -> videoTypeSize
                CALL_TYPE -> callTypeSize
                else -> 0L
            }
        }
        callback.onResult(BackUpUiModel(fileSize = Formatter.formatFileSize(totalSize)))
    }

    /**
     * Always stores the new selection. It posts a size only once the scan has finished, because
     * the scan posts its own total when it ends.
     */
    fun changeItems(types: ArrayList<Int>, callback: Callback) {
        this.types = types
        if (isEnd) {
            setFileSize(callback)
        }
    }


    /**
     * Looks up the existing backup record first and remembers its file id. For a restore it posts
     * the record, or an empty BackUpResponse when none came back, so the UI can offer it.
     * Otherwise it starts backUp. A failed lookup still starts the backup, but posts nothing for a
     * restore.
     */
    fun generatedBackUpRecord(recovery: Boolean, types: ArrayList<Int>?, callback: Callback) {
        UserInterface.generatedBackUpRecord(object : BaseRequestCallback<BackUpResponse>() {
            override fun onSuccess(data: BackUpResponse?) {
                oldFileId = data?.fileId?.toLong()
                if (recovery) {
                    post(callback, BackUpViewModel.UiState(t = data ?: BackUpResponse(null)))
                } else {
                    backUp(types, callback)
                }
            }

            override fun onFailure(code: Int?, msg: String?) {
                super.onFailure(code, msg)
                if (!recovery) {
                    backUp(types, callback)
                }
            }
        })
    }

    fun post(callback: Callback, model: BackUpViewModel.UiState) {
        callback.onResult(BackUpUiModel(uiState = model))
    }

    /**
     * Both directions use the same progress state and differ only in the type flag: false for
     * backup and true for recovery.
     */
    internal fun onProgress(callback: Callback, msg: String, isRecovery: Boolean = false) {
        if (isRecovery) {
            postDown(callback, BACKUP_PROGRESS, msg)
        } else {
            postUp(callback, BACKUP_PROGRESS, msg)
        }
    }

    fun postUp(callback: Callback, state: Int, msg: String? = null) {
        post(callback, BackUpViewModel.UiState(type = false, progress = msg, state = state))
    }

    fun postDown(callback: Callback, state: Int, msg: String? = null) {
        post(callback, BackUpViewModel.UiState(type = true, progress = msg, state = state))
    }

    /**
     * Downloads the backup file with the record's id, or 0 when it is missing. It then unzips it
     * and runs the one-argument recovery to import the contents. Download and unzip progress and
     * failures are posted as recovery states.
     */
    fun recovery(t: BackUpResponse, callback: Callback) {
        val runnable = Runnable {
            BackUtils.clearFile()
            val downloadModel = BackUtils.getRecoveryDownload(t.fileId?.toLong() ?: 0)
            val context = AppContextWrapper.applicationContext
            val downloadCallback = object : UpDownloadInterface.OnDownloadCallback {
                override fun onSuccess(file: File) {
                    // Unzipping and the import after it run as a new executor task, not inside the
                    // download callback.
                    executor.execute {
                        BackUtils.unzip(object : IZipCallback {
                            override fun onStart() {
                                //解压开始
                                val msg =
                                    context.getString(R.string.decrypting) + "..."
                                onProgress(callback, msg, true)
                            }

                            override fun onProgress(percentDone: Int) {
                                //解压进度
                                val msg = context.getString(R.string.decrypting) +
                                        "$percentDone%"
                                onProgress(callback, msg, true)
                            }

                            override fun onFinish(success: Boolean) {
                                //解压结束
                                if (success) {
                                    // Resolves to the one-argument overload below, which imports
                                    // the unpacked files.
                                    recovery(callback)
                                } else {
                                    postDown(callback, BACKUP_FAIL)
                                }
                            }
                        })
                    }
                }

                override fun onProgress(progress: Progress?) {
                    val value =
                        AppContextWrapper.applicationContext.getString(R.string.recovering_unit) + progress?.formatCurrent() + '/' +
                                progress?.formatTotal() + ' ' + '(' + progress?.progressValue() + "%)"
                    post(callback, BackUpViewModel.UiState(type = true, progress = value, state = BACKUP_PROGRESS))
                }

                override fun onFailure(msg: String?) {
                    post(callback, BackUpViewModel.UiState(type = true, state = BACKUP_FAIL))
                }

            }
            UpDownloadInterface.downloadFile(downloadModel, downloadCallback)
        }
        executor.execute(runnable)
    }

    /**
     * Writes the backed-up messages, conversations and call logs back with replaceSave. It skips
     * any row whose room is not in the current friend or group maps, and reports one percentage
     * across all three lists. Without a message list it posts BACKUP_FAIL and stops.
     */
    fun recovery(callback: Callback) {
        val messageList = BackUtils.readMessage()
        if (messageList == null) {
            postDown(callback, BACKUP_FAIL)
            return
        }
        val conversationList = BackUtils.readConversation()
        val callList = BackUtils.readCallLog()
        var progress = 0.0
        // For example, 100 messages, 50 conversations and 50 calls give 2.0. Call index 10 then
        // shows (10 + 150) / 2 = 80%.
        val totalProgress =
            (messageList.size + (conversationList?.size ?: 0) + (callList?.size
                ?: 0)).toFloat() / 100
        val applicationContext = AppContextWrapper.applicationContext
        val friendHashMap: HashMap<String, FriendInfo>? = DataHelper.getFriendMap()
        val groupHashMap: HashMap<String, GroupInfo>? = DataHelper.getGroupMap()
        messageList.forEachIndexed { index, backUpMessage ->
            progress = index.toDouble() / totalProgress
            val chatMessage =
                Gson().fromJson(GsonHelper.toJson(backUpMessage), ChatMessage::class.java)
            // Own messages are marked with sendState 1, the same value backUp required in order to
            // export them.
            if (userInfo.id == chatMessage.sender) {
                chatMessage.sendState = 1
            }
            if (backUpMessage.type == MessageType.RTC_AUDIO.type || backUpMessage.type == MessageType.RTC_VIDEO.type) {
                chatMessage.rtcStatus = backUpMessage.rtcStatus.toString()
            } else {
                chatMessage.rtcStatus = backUpMessage.rtcStatus.toString()
            }
            // No room means the message is kept. An empty receiver is looked up in the group map,
            // anything else in the friend map, and an unknown room means the row is not saved.
            val isFriend = if (chatMessage.roomid == null) {
                true
            } else if (chatMessage.receiver.isNullOrEmpty()) {
                groupHashMap?.containsKey(chatMessage.roomid) ?: false
            } else {
                friendHashMap?.containsKey(chatMessage.roomid) ?: false
            }
            // Crypto messages get their local_path pointed at the folder for their type, with the
            // unpacked attachment moved into it.
            if (chatMessage.isCrypto) {
                val path = when {
                    backUpMessage.type == MessageType.LOCATION.type || backUpMessage.type == MessageType.IMAGE.type -> {
                        FolderUtil.getImageFileDir().absolutePath
                    }
                    backUpMessage.type == MessageType.VIDEO.type -> {
                        FolderUtil.getVideoFileDir().absolutePath
                    }
                    backUpMessage.type == MessageType.FILE.type -> {
                        FolderUtil.getDocumentFileDir().absolutePath
                    }
                    backUpMessage.type == MessageType.AUDIO.type -> {
                        FolderUtil.getAudioFileDir().absolutePath
                    }
                    else -> {
                        FolderUtil.getAudioFileDir().absolutePath
                    }
                }
                // With no stored name, or with a name such as "../../x" that resolves outside the
                // folder, local_path becomes the folder itself and nothing is moved.
                val newFile = if (backUpMessage.realFilePath.isNullOrEmpty()) null
                else File(path, backUpMessage.realFilePath)
                if (newFile == null || !isInsideFolder(path, newFile)) {
                    chatMessage.local_path = path
                } else {
                    BackUtils.moveFile(backUpMessage.realFilePath, newFile.absolutePath)
                    chatMessage.local_path = newFile.absolutePath
                }
            }
            // Cleared so the restored row shows up in the isDelete = 0 queries used for display
            // and for the next backup.
            chatMessage.isDelete = "0"
            if (isFriend) {
                chatMessage.replaceSave()
            }
            onProgress(
                callback,
                applicationContext.getString(R.string.importing) + "(${
                    decimalFormat(
                        progress
                    )
                }%)",
                true
            )
        }
        if (conversationList != null) {
            conversationList.forEachIndexed { index, backUpConversation ->
                val conversation =
                    Gson().fromJson(GsonHelper.toJson(backUpConversation), Conversation::class.java)
                conversation.isAtMe = if (backUpConversation.isAtMe == "1") "true" else "false"
                // Starts as true, so a chatType with neither prefix is always saved.
                var isFriend = true
                when {
                    backUpConversation.chatType.startsWith("single") -> {
                        conversation.chatType = "single"
                        isFriend =
                            backUpConversation.roomId.isNullOrEmpty()
                                    || (friendHashMap?.containsKey(backUpConversation.roomId) == true)
                    }
                    backUpConversation.chatType.startsWith("group") -> {
                        conversation.chatType = "group"
                        isFriend =
                            backUpConversation.roomId.isNullOrEmpty()
                                    || (groupHashMap?.containsKey(backUpConversation.roomId) ?: false)
                    }
                }
                // The flag is restored from the "1"/"0" string written during export.
                conversation.encrypted = backUpConversation.isEncrypted == "1"
                if (isFriend) {
                    conversation.replaceSave()
                }
                progress =
                    (index + messageList.size).toDouble() / totalProgress
                onProgress(
                    callback,
                    applicationContext.getString(R.string.importing) + "(${
                        decimalFormat(
                            progress
                        )
                    }%)",
                    true
                )
            }
            // Posted after the conversations are done; the call log loop below then posts its own
            // percentages.
            onProgress(
                callback,
                applicationContext.getString(R.string.importing) + "(100%)",
                true
            )
        }
        if (!callList.isNullOrEmpty()) {
            callList.forEachIndexed { index, callLog ->
                if (callLog.roomId.isNullOrEmpty() || (friendHashMap?.containsKey(callLog.roomId) == true)) {
                    callLog.rtcReadStatus = 1
                    callLog.replaceSave()
                }
                progress =
                    (index + messageList.size + (conversationList?.size ?: 0)).toDouble() / totalProgress
                onProgress(
                    callback,
                    applicationContext.getString(R.string.importing) + "(${
                        decimalFormat(
                            progress
                        )
                    }%)",
                    true
                )
            }
        }
        // Posted once the three lists are processed, including when some rows were skipped as
        // unknown rooms.
        postDown(callback, BACKUP_COMPLETE)
    }

    /**
     * The single channel for item lists, sizes and progress or result states. Each BackUpUiModel
     * fills just the fields for that kind of update.
     */
    interface Callback {
        fun onResult(result: BackUpUiModel)
    }
}
