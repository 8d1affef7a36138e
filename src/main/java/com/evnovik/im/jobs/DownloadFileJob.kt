/*
 * Starts downloads of media and files for chat messages and favorite records, saving a state field
 * before and after each transfer and posting progress, completion and failure events on the
 * EventBus. downloadFile is the entry point for a chat message: on this job's executor it reads
 * the download settings, picks a branch by message type and hands off to a type-specific method.
 * Each of those methods passes an OnDownloadCallback to UpDownloadHelper.downloadFile. Most of
 * them follow one order: save state 3, start the transfer, then save 1 with the file path on
 * success or 2 on failure, and post an event. The FavoriteRecord overloads repeat this pattern for
 * saved favorites.
 */
package com.evnovik.im.jobs

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import com.lzy.okgo.model.Progress
import com.evnovik.im.common.ext.progressValue
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.SignalExecutors
import com.evnovik.im.common.workers.ContextJob
import com.evnovik.im.common.workers.JobParameters
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.DownloadSettingHelper
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.SendHelper
import com.evnovik.im.helper.UpDownloadHelper
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * Can be built from WorkManager's WorkerParameters, or from a context alone with parameters
 * grouped under the class's simple name, a network requirement and a retry count of one.
 */
class DownloadFileJob : ContextJob {
    /**
     * Set to the latest message passed to downloadFile before its task is queued, so it follows
     * the most recent call even while an earlier task is still on the executor.
     */
    var chatMessage: ChatMessage? = null
    /**
     * Each instance makes its own executor, and downloadFile hands all of its branching and saving
     * to it instead of running it on the caller's thread.
     */
    private val MESSAGE_EXECUTOR: ExecutorService = SignalExecutors.newCachedSingleThreadExecutor("DownloadFileJob")

    /**
     * Called only after a successful download, with the same ChatMessage once its new fields are
     * saved; no failure path of any ChatMessage method calls it.
     */
    fun interface Callback {
        fun onSuccess(chatMessage: ChatMessage)
    }

    /**
     * Used only by downloadCollectionType, and only on success.
     */
    interface FavoriteCallBack {
        fun onSuccess(record: FavoriteRecord)
    }

    constructor(context: Context, workerParameters: WorkerParameters) : super(context, workerParameters)

    constructor(context: Context) : super(
            context,
            JobParameters.newBuilder()
                    .withGroupId(DownloadFileJob::class.java.simpleName)
                    .withNetworkRequirement()
                    .withRetryCount(1)
                    .create()
    )

    override fun onRun() {
    }

    override fun onCanceled() {
    }

    /**
     * Returns true for every exception, whatever its cause.
     */
    override fun onShouldRetry(exception: Exception): Boolean {
        return true
    }

    /**
     * Adds nothing to the builder, so chatMessage and the other fields are not written into the
     * work data.
     */
    override fun serialize(dataBuilder: Data.Builder): Data {
        return dataBuilder.build()
    }

    /**
     * The type branches below do not share a common state step: images save sendState, audio is
     * handed straight to downloadAudio, and files, collections and videos rely on the called
     * method to save downloadState 3.
     */
    fun downloadFile(chatMessage: ChatMessage?, cb: Callback? = null) {
        this.chatMessage = chatMessage
        MESSAGE_EXECUTOR.execute {
            // The null check runs inside the task, so a null argument still overwrites chatMessage
            // above and queues a task that does nothing.
            if (chatMessage == null) return@execute
            // Read once per task, so every branch below decides from the same settings record.
            val downloadSettingRecord = DownloadSettingHelper.getDownloadSettingRecord()
            if (chatMessage.type == MessageType.IMAGE.type) {
                chatMessage.sendState = 3
                chatMessage.replaceSave()
                // Crypto images and images whose sender equals the stored id are fetched here
                // without checking the photo setting. A non-crypto image from that sender also
                // reaches the downloadImage branch below, so both transfers start.
                if (chatMessage.isCrypto || chatMessage.sender == AppSharePre.getId()) {
                    UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
                        override fun onFailure(message: String?) {
                            chatMessage.sendState = 2
                            if (chatMessage.isCrypto) {
                                // Only crypto images track downloadState here; for others it is
                                // left to downloadImage.
                                chatMessage.downloadState = 2
                            }
                            chatMessage.replaceSave()
                            SendHelper().notifyReceiveChatMessage(chatMessage)
                            EventBus.getDefault().post(MessageEvent("VideoViewActivity", "download_fail", chatMessage))
                        }

                        override fun onProgress(p: Progress?) {
                            // fraction is scaled and truncated, so 0.456 gives 45; a null Progress
                            // leaves percent null and the event carries 0.
                            val percent = p?.let { (it.fraction * 100).toInt() }
                            val event = MessageEvent("VideoViewActivity", "download_progress", chatMessage)
                            event.progress = percent ?: 0
                            EventBus.getDefault().post(event)
                        }

                        override fun onSuccess(t: File?) {
                            // A null file stores an empty path rather than null.
                            chatMessage.local_path = t?.absolutePath ?: ""
                            if (chatMessage.isCrypto) {
                                chatMessage.downloadState = 1
                                chatMessage.image_path = t?.absolutePath ?: ""
                            }
                            // A 2048-byte file gives "2048"; when t is null, Kotlin's nullable
                            // toString stores the text "null".
                            chatMessage.fileSize = t?.length().toString()
                            chatMessage.fileName = t?.name
                            chatMessage.sendState = 1
                            chatMessage.replaceSave()
                            SendHelper().notifyChatMessage(chatMessage)
                            EventBus.getDefault().post(MessageEvent("VideoViewActivity", "updateMessage", chatMessage))
                            cb?.onSuccess(chatMessage)
                        }
                    })
                }

                // For non-crypto images the photo setting decides; original is set before
                // downloadImage saves, so the flag is persisted with state 3.
                if (!chatMessage.isCrypto) {
                    if (UpDownloadHelper.isDownload(downloadSettingRecord.photoDownloadState)) {
                        chatMessage.original = true
                        downloadImage(chatMessage, cb)
                    } else {
                        // Ends the task with no state saved for the original image.
                        return@execute
                    }
                }
            } else if (chatMessage.type == MessageType.AUDIO.type) {
                // Audio is downloaded whatever the settings say.
                downloadAudio(chatMessage, cb)
            } else if (chatMessage.type == MessageType.FILE.type) {
                // Files obey the file download setting; when it says no, nothing is saved.
                if (UpDownloadHelper.isDownload(downloadSettingRecord.fileDownloadState)) {
                    downloadFileType(chatMessage, cb)
                } else {
                    return@execute
                }
            } else if (chatMessage.type == MessageType.COLLECTION.type) {
                // Collections skip the settings check and use the file path, which marks
                // image_path.
                downloadFileType(chatMessage, cb)
            } else if (chatMessage.type == MessageType.VIDEO.type) {
                // Fetch the video's preview image first when measure info is present
                if (!chatMessage.measureInfo.isNullOrEmpty()) {
                    // The preview outcome does not affect the decision below: a failure only
                    // re-saves the message and sends a receive notification, and no event is
                    // posted.
                    UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
                        override fun onFailure(message: String?) {
                            chatMessage.replaceSave()
                            SendHelper().notifyReceiveChatMessage(chatMessage)
                        }

                        override fun onSuccess(t: File?) {
                            chatMessage.image_path = t?.absolutePath
                            chatMessage.replaceSave()
                            SendHelper().notifyChatMessage(chatMessage)
                        }

                        override fun onProgress(p: Progress?) {
                        }
                    }, true)
                }

                // The full video follows the video setting regardless of whether a preview was
                // requested.
                if (UpDownloadHelper.isDownload(downloadSettingRecord.videoDownloadState)) {
                    downloadVideo(chatMessage, cb)
                } else {
                    return@execute
                }
            }
        }
    }

    /**
     * Tracks the transfer in sendState, not downloadState: 3 before, 1 on success, 2 on failure.
     */
    fun downloadAudio(chatMessage: ChatMessage, cb: Callback? = null) {
        chatMessage.sendState = 3
        chatMessage.replaceSave()

        UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                chatMessage.local_path = t?.absolutePath ?: ""
                chatMessage.sendState = 1
                chatMessage.fileName = t?.name
                chatMessage.replaceSave()

                // An empty or null receiver routes the update to the group chat screen; any other
                // value goes to the one-to-one chat screen.
                if (chatMessage.receiver.isNullOrEmpty()) {
                    EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateChatMessage", chatMessage))
                } else {
                    EventBus.getDefault().post(MessageEvent("chatActivity", "updateChatMessage", chatMessage))
                }

                cb?.onSuccess(chatMessage)
            }

            override fun onFailure(message: String?) {
                chatMessage.sendState = 2
                chatMessage.replaceSave()

                // Failure uses the same routing but does not call cb.
                if (chatMessage.receiver.isNullOrEmpty()) {
                    EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateChatMessage", chatMessage))
                } else {
                    EventBus.getDefault().post(MessageEvent("chatActivity", "updateChatMessage", chatMessage))
                }
            }

            override fun onProgress(p: Progress?) {
            }

        })
    }

    /**
     * Same flow as the ChatMessage overload but on downloadState, with no events posted.
     */
    fun downloadAudio(chatMessage: FavoriteRecord, callback: BaseRequestCallback<FavoriteRecord>) {
        chatMessage.downloadState = 3
        chatMessage.replaceSave()

        UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                chatMessage.local_path = t?.absolutePath ?: ""
                chatMessage.downloadState = 1
                chatMessage.fileName = t?.name
                chatMessage.replaceSave()
                callback.onSuccess(chatMessage)
            }

            // Failure saves state 2 only; callback is never told.
            override fun onFailure(message: String?) {
                chatMessage.downloadState = 2
                chatMessage.replaceSave()
            }

            override fun onProgress(p: Progress?) {
            }

        })
    }

    /**
     * message must be non-null: the safe calls above do nothing for null, then the !! throws
     * NullPointerException.
     */
    fun downloadFileType(message: ChatMessage?, cb: Callback? = null) {
        message?.downloadState = 3
        message?.replaceSave()
        UpDownloadHelper.downloadFile(message!!, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                message.downloadState = 1
                message.local_path = t?.absolutePath
                // For collections image_path is set to "done" on success and cleared on failure.
                if (message.type == MessageType.COLLECTION.type) {
                    message.image_path = "done"
                }
                message.replaceSave()
                // Every success posts download_complete to the file screen, including for
                // collections started from downloadFile.
                EventBus.getDefault().post(MessageEvent("FileOpenActivity", "download_complete", message))
                cb?.onSuccess(message)
            }

            override fun onProgress(p: Progress?) {
                val percent = p?.let { (it.fraction * 100).toInt() }
                val event = MessageEvent("FileOpenActivity", "download_progress", message)
                event.progress = percent ?: 0
                EventBus.getDefault().post(event)
            }

            // The parameter is named message1 because message already names the ChatMessage
            // captured from the outer function.
            override fun onFailure(message1: String?) {
                message.downloadState = 2
                if (message.type == MessageType.COLLECTION.type) {
                    message.image_path = ""
                }
                message.replaceSave()
                EventBus.getDefault().post(MessageEvent("FileOpenActivity", "download_fail", message))
            }
        })
    }


    /**
     * Besides state, both outcomes clear upOrDownLoad; the file path goes to image_path, not
     * local_path.
     */
    fun downloadImage(chatMessage: ChatMessage, cb: Callback? = null) {
        chatMessage.downloadState = 3
        chatMessage.replaceSave()
        UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                chatMessage.upOrDownLoad = false
                chatMessage.downloadState = 1
                chatMessage.image_path = t?.absolutePath
                chatMessage.replaceSave()
                EventBus.getDefault().post(MessageEvent("VideoViewActivity", "download_complete", chatMessage))
                cb?.onSuccess(chatMessage)
            }

            override fun onProgress(p: Progress?) {
                val event = MessageEvent("VideoViewActivity", "download_progress", chatMessage)
                // Percent comes from the progressValue extension rather than the inline fraction
                // math used elsewhere; a null Progress gives 0.
                event.progress = p?.progressValue() ?: 0
                EventBus.getDefault().post(event)
            }

            override fun onFailure(message: String?) {
                chatMessage.downloadState = 2
                chatMessage.upOrDownLoad = false
                chatMessage.replaceSave()
                EventBus.getDefault().post(MessageEvent("VideoViewActivity", "download_fail", chatMessage))
            }
        })
    }

    /**
     * Saves the file path to both local_path and image_path; events carry the record through
     * favoriteRecord, not the constructor argument.
     */
    fun downloadImage(chatMessage: FavoriteRecord) {
        chatMessage.downloadState = 3
        chatMessage.replaceSave()
        UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                chatMessage.downloadState = 1
                chatMessage.local_path = t?.absolutePath
                chatMessage.image_path = t?.absolutePath
                chatMessage.replaceSave()
                EventBus.getDefault().post(MessageEvent("FavoriteImgActivity", "download_complete").apply {
                    favoriteRecord = chatMessage
                })
            }

            override fun onProgress(p: Progress?) {
                val percent = p?.let { (it.fraction * 100).toInt() }
                val event = MessageEvent("FavoriteImgActivity", "download_progress").apply {
                    favoriteRecord = chatMessage
                }
                event.progress = percent ?: 0
                EventBus.getDefault().post(event)
            }

            override fun onFailure(message: String?) {
                chatMessage.downloadState = 2
                chatMessage.replaceSave()
                EventBus.getDefault().post(MessageEvent("FavoriteImgActivity", "download_fail").apply {
                    favoriteRecord = chatMessage
                })
            }
        })
    }

    /**
     * record must be non-null for the same reason as in downloadFileType.
     */
    fun downloadCollectionType(record: FavoriteRecord?, back: FavoriteCallBack? = null) {
        record?.downloadState = 3
        record?.replaceSave()
        UpDownloadHelper.downloadFile(record!!, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                record.downloadState = 1
                // On success back receives the record after it is saved with state 1.
                record.local_path = t?.absolutePath
                record.replaceSave()
                back?.onSuccess(record)
            }

            /**
             * Failure saves state 2, and back is not called.
             */
            override fun onFailure(message: String?) {
                record.downloadState = 2
                record.replaceSave()
            }

            override fun onProgress(p: Progress?) {
            }

        })
    }

    /**
     * Posts updateMessage on success and update_video_fail on failure, unlike the download_fail
     * used by the image path.
     */
    fun downloadVideo(chatMessage: ChatMessage, cb: Callback? = null) {
        chatMessage.downloadState = 3
        chatMessage.replaceSave()
        // original is set after the first save, so it reaches storage only with the save in
        // onSuccess or onFailure.
        chatMessage.original = true
        UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                chatMessage.downloadState = 1
                chatMessage.local_path = t?.absolutePath
                chatMessage.replaceSave()
                EventBus.getDefault().post(MessageEvent("VideoViewActivity", "updateMessage", chatMessage))
                cb?.onSuccess(chatMessage)
            }

            override fun onProgress(p: Progress?) {
                val percent = p?.let { (it.fraction * 100).toInt() }
                val event = MessageEvent("VideoViewActivity", "download_progress", chatMessage)
                event.progress = percent ?: 0
                EventBus.getDefault().post(event)
            }

            override fun onFailure(message: String?) {
                chatMessage.downloadState = 2
                chatMessage.replaceSave()
                EventBus.getDefault().post(MessageEvent("VideoViewActivity", "update_video_fail", chatMessage))
            }
        })
    }

    /**
     * record must be non-null; success posts download_complete_favorite so the file screen can
     * tell it apart from chat messages.
     */
    fun downloadFileType(record: FavoriteRecord?) {
        record?.downloadState = 3
        record?.replaceSave()
        UpDownloadHelper.downloadFile(record!!, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                record.downloadState = 1
                record.local_path = t?.absolutePath
                record.replaceSave()
                EventBus.getDefault().post(MessageEvent("FileOpenActivity", "download_complete_favorite").apply {
                    favoriteRecord = record
                })
            }

            override fun onProgress(p: Progress?) {
                val percent = p?.let { (it.fraction * 100).toInt() }
                val event = MessageEvent("FileOpenActivity", "download_progress").apply {
                    favoriteRecord = record
                }
                event.progress = percent ?: 0
                EventBus.getDefault().post(event)
            }

            override fun onFailure(message: String?) {
                // The failed state is saved before the event carries the record.
                record.downloadState = 2
                record.replaceSave()
                EventBus.getDefault().post(MessageEvent("FileOpenActivity", "download_fail").apply {
                    favoriteRecord = record
                })
            }
        })
    }

    /**
     * No progress events are posted for favorite videos.
     */
    fun downloadVideo(chatMessage: FavoriteRecord) {
        chatMessage.downloadState = 3
        chatMessage.replaceSave()
        // As with the chat overload, this flag is saved only when the transfer ends.
        chatMessage.original = true
        UpDownloadHelper.downloadFile(chatMessage, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                chatMessage.downloadState = 1
                chatMessage.local_path = t?.absolutePath
                chatMessage.replaceSave()
                EventBus.getDefault().post(MessageEvent("FavoriteVideoActivity", "download_complete").apply {
                    favoriteRecord = chatMessage
                })
            }

            override fun onProgress(p: Progress?) {
            }

            override fun onFailure(message: String?) {
                chatMessage.downloadState = 2
                chatMessage.replaceSave()
                EventBus.getDefault().post(MessageEvent("FavoriteVideoActivity", "download_fail").apply {
                    favoriteRecord = chatMessage
                })
            }
        })
    }

    /**
     * Runs on the caller's thread, unlike the matching preview step in downloadFile, and returns
     * early for null or empty measureInfo.
     */
    fun downLoadVideoImg(message: ChatMessage?) {
        if (message == null || message.measureInfo.isNullOrEmpty()) return
        UpDownloadHelper.downloadFile(message, object : UpDownloadInterface.OnDownloadCallback {
            override fun onSuccess(t: File?) {
                message.image_path = t?.absolutePath
                message.replaceSave()
                SendHelper().notifyChatMessage(message)
            }

            override fun onProgress(p: Progress?) {
            }

            // Failure re-saves the message unchanged and sends a receive notification; image_path
            // is kept.
            override fun onFailure(message1: String?) {
                message.replaceSave()
                SendHelper().notifyReceiveChatMessage(message)
            }
        }, true)
    }


}
