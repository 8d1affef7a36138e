/*
 * Downloads the media attached to a saved collection message and keeps its database row and any
 * listeners in step. downloadFile queues one task on this instance's executor, which branches on
 * the message type. Images, audio, files and collection entries, and video each follow their own
 * path. Each path marks the row as in progress, calls UpDownloadCollectionHelper.downloadFile, and
 * in the helper callbacks updates status fields, saves with replaceSave and posts MessageEvent
 * objects on the default EventBus. The optional Callback fires only after a successful download,
 * once its completion event has been posted. onRun does nothing, so work begins only when a caller
 * invokes downloadFile or one of the per-type methods.
 */
package com.evnovik.im.jobs

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import com.lzy.okgo.model.Progress as DownloadProgress
import com.evnovik.im.common.ext.progressValue
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.SignalExecutors
import com.evnovik.im.common.workers.ContextJob
import com.evnovik.im.common.workers.JobParameters
import com.evnovik.im.core.database.ChatCollectionMessage
import com.evnovik.im.core.database.dao.DownloadSettingHelper
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.UpDownloadCollectionHelper
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.concurrent.ExecutorService

class DownloadCollectionFileJob : ContextJob {

    /**
     * Holds the message most recently passed to downloadFile. The queued task reads its own
     * parameter, not this field, so a later call that overwrites the field does not change a
     * download that is already queued.
     */
    var chatMessage: ChatCollectionMessage? = null

    /**
     * Each job instance gets its own executor. Only the dispatch in downloadFile runs here; the
     * per-type methods run on whatever thread calls them directly.
     */
    private val MESSAGE_EXECUTOR: ExecutorService =
        SignalExecutors.newCachedSingleThreadExecutor("DownloadFileJob")

    constructor(
        context: Context,
        workerParameters: WorkerParameters
    ) : super(context, workerParameters)

    /**
     * Builds parameters for a direct construction: the group id is the class's simple name, the
     * job needs a network connection, and the retry count is 1.
     */
    constructor(context: Context) : super(
        context,
        JobParameters.newBuilder().withGroupId(DownloadCollectionFileJob::class.java.simpleName)
            .withNetworkRequirement()
            .withRetryCount(1)
            .create()
    )

    /**
     * Reports success only; failures reach listeners solely as "download_fail" events on the
     * EventBus.
     */
    interface Callback{
        fun onSuccess(message: ChatCollectionMessage)
    }

    /**
     * Dispatches by message type. Types that match no branch are ignored without touching the row.
     */
    fun downloadFile(chatMessage: ChatCollectionMessage?,callback: Callback? = null) {
        this.chatMessage = chatMessage
        MESSAGE_EXECUTOR.execute(object : Runnable{
            override fun run() {
                // A null message ends the task before anything is saved, though the field above
                // has already been set to null.
                chatMessage?: return

                // Read for every type, but only the video branch uses it.
                val downloadRecord= DownloadSettingHelper.getDownloadSettingRecord()
                if (chatMessage.type == MessageType.IMAGE.type) {
                    // sendState 3 is persisted before the request starts, so anything reading the
                    // row sees the download as in progress. It becomes 2 on failure and 1 on
                    // success.
                    chatMessage.sendState=3
                    chatMessage.replaceSave()
                    // Encrypted images, and images whose sender equals the stored id, use this
                    // inline path, which tracks sendState. Every other image falls to the else
                    // branch and is handled by downloadImage, which tracks downloadState instead,
                    // so in that case sendState stays at 3.
                    if (chatMessage.isCrypto ||chatMessage.sender==AppSharePre.getId()) {
                        UpDownloadCollectionHelper.downloadFile(
                            chatMessage,
                            object : UpDownloadInterface.OnDownloadCallback {
                                // Failure resets sendState to 2 and, for encrypted images, also
                                // sets downloadState to 2. No Callback is invoked.
                                override fun onFailure(error: String?) {
                                    chatMessage.sendState = 2
                                    if (chatMessage.isCrypto) {
                                        chatMessage.downloadState = 2
                                    }
                                    chatMessage.replaceSave()
                                    EventBus.getDefault().post(
                                        MessageEvent(
                                            "CollectionActivity",
                                            "download_fail",
                                            chatMessage,
                                            0
                                        )
                                    )
                                }

                                override fun onProgress(progress: DownloadProgress?) {
                                    // The fraction is scaled and truncated to a whole percentage,
                                    // e.g. 0.456 becomes 45.6 and then 45. A null progress is
                                    // reported as 0.
                                    val pro = progress?.let { (it.fraction * 100).toInt() }
                                    var messageEvent = MessageEvent(
                                        "CollectionActivity",
                                        "download_progress",
                                        chatMessage,
                                        0
                                    )
                                    messageEvent.progress = pro ?: 0
                                    EventBus.getDefault().post(messageEvent)
                                }

                                override fun onSuccess(file: File?) {
                                    // A null file leaves local_path as an empty string. Encrypted
                                    // images also record the path in image_path and set
                                    // downloadState to 1.
                                    chatMessage.local_path = file?.absolutePath ?: ""
                                    if (chatMessage.isCrypto) {
                                        chatMessage.downloadState = 1
                                        chatMessage.image_path =
                                            file?.absolutePath ?: ""
                                    }
                                    chatMessage.fileSize = file?.length().toString()
                                    chatMessage.fileName = file?.name
                                    chatMessage.sendState = 1
                                    chatMessage.replaceSave()
                                    EventBus.getDefault().post(
                                        MessageEvent(
                                            "CollectionActivity",
                                            "download_complete",
                                            chatMessage,
                                            0
                                        )
                                    )
                                    // The callback runs after the row is saved and the completion
                                    // event is posted.
                                    if (callback != null) {
                                        callback.onSuccess(chatMessage)
                                    }
                                }

                            }
                        )
                    } else if (!chatMessage.isCrypto) {
                        // Non-crypto images from other senders go on to downloadImage here.
                        chatMessage.original=true
                        downloadImage(chatMessage,callback
                    )}
                } else if (chatMessage.type == MessageType.AUDIO.type) {
                    downloadAudio(
                        chatMessage,
                        callback
                    )
                } else if (chatMessage.type == MessageType.FILE.type) {
                    // FILE and COLLECTION messages share downloadFileType, which posts events to
                    // both listener tags.
                    downloadFileType(chatMessage,callback)
                } else if (chatMessage.type == MessageType.COLLECTION.type) {
                    downloadFileType(chatMessage,callback)
                }else if (chatMessage.type == MessageType.VIDEO.type){
                    // When measureInfo is present, an extra request is started with the flag true,
                    // and its result is stored in image_path. That request is not awaited, so the
                    // video download below can start while it is still running.
                    if (!chatMessage.measureInfo.isNullOrEmpty()){
                        UpDownloadCollectionHelper.downloadFile(
                            chatMessage,
                            object : UpDownloadInterface.OnDownloadCallback {
                                // This request's failure only re-saves the row. It changes no
                                // status field and posts no event.
                                override fun onFailure(error: String?) {
                                    chatMessage.replaceSave()
                                }

                                override fun onProgress(progress: DownloadProgress?) {

                                }

                                override fun onSuccess(file: File?) {
                                    chatMessage.image_path = file?.absolutePath
                                    chatMessage.replaceSave()
                                }

                            },
                            true
                        )
                    }
                    // the video itself is only fetched when auto-download is enabled
                    if(!UpDownloadCollectionHelper.isDownload(downloadRecord.videoDownloadState)){
                        // Leaves the task without downloading the video. Any request started above
                        // still completes and updates image_path.
                        return
                    }

                    downloadVideo(chatMessage,callback)

                }
            }
        })

    }

    /**
     * The callback parameter is optional. The call from downloadFile passes its own callback.
     */
    fun downloadAudio(
        chatMessage: ChatCollectionMessage,
        callback: Callback? = null
    ) {
        // Audio tracks sendState with the same 3, 2, 1 pattern as the inline image path. It posts
        // no progress events, and on success it leaves fileSize unchanged.
        chatMessage.sendState = 3
        chatMessage.replaceSave()
        UpDownloadCollectionHelper.downloadFile(
            chatMessage,
            object : UpDownloadInterface.OnDownloadCallback {
                override fun onFailure(error: String?) {
                    chatMessage.sendState = 2
                    chatMessage.replaceSave()
                    EventBus.getDefault().post(
                        MessageEvent(
                            "CollectionActivity",
                            "download_fail",
                            chatMessage,
                            0
                        )
                    )
                }

                override fun onProgress(progress: DownloadProgress?) {
                }

                override fun onSuccess(file: File?) {
                    chatMessage.local_path = file?.absolutePath ?: ""
                    chatMessage.sendState = 1
                    chatMessage.fileName = file?.name
                    chatMessage.replaceSave()
                    EventBus.getDefault().post(
                        MessageEvent(
                            "CollectionActivity",
                            "download_complete",
                            chatMessage,
                            0
                        )
                    )
                    if (callback != null) {
                        callback.onSuccess(chatMessage)
                    }
                }
            }
        )

    }

    /**
     * The message must be non-null. With null, the two safe calls are skipped silently and then
     * the !! operator throws NullPointerException.
     */
    fun downloadFileType(message: ChatCollectionMessage?,callback: Callback? = null) {
        message?.downloadState = 3
        message?.replaceSave()
        UpDownloadCollectionHelper.downloadFile(
            message!!,
            object : UpDownloadInterface.OnDownloadCallback {
                override fun onFailure(error: String?) {
                    message.downloadState = 2
                    // For COLLECTION messages, image_path acts as a marker: it is cleared to "" on
                    // failure and set to "done" on success.
                    if (message.type == MessageType.COLLECTION.type) {
                        message.image_path = ""
                    }
                    message.replaceSave()
                    // Failure is posted twice, once tagged "CollectionActivity" and once tagged
                    // "FileOpenActivity", so both listener tags hear it.
                    EventBus.getDefault().post(
                        MessageEvent(
                            "CollectionActivity",
                            "download_fail",
                            message,
                            0
                        )
                    )
                    EventBus.getDefault().post(
                        MessageEvent(
                            "FileOpenActivity",
                            "download_fail",
                            message,
                            0
                        )
                    )
                }

                override fun onProgress(progress: DownloadProgress?) {
                    // Uses the same truncated percentage as the image path. Both tags receive an
                    // identical value.
                    val pro = progress?.let { (it.fraction * 100).toInt() }
                    var messageEvent =
                        MessageEvent("CollectionActivity", "download_progress", message, 0)
                    messageEvent.progress = pro ?: 0
                    EventBus.getDefault().post(messageEvent)
                    val messageEvent2 =
                        MessageEvent("FileOpenActivity", "download_progress", message, 0)
                    messageEvent2.progress = pro ?: 0
                    EventBus.getDefault().post(messageEvent2)
                }

                override fun onSuccess(file: File?) {
                    message.downloadState = 1
                    // local_path takes the absolute path, or null if the helper passed no file.
                    message.local_path = file?.absolutePath
                    if (message.type == MessageType.COLLECTION.type) {
                        message.image_path = "done"
                    }
                    message.replaceSave()
                    // On success the "FileOpenActivity" event is posted first, then the
                    // "CollectionActivity" event, then the Callback runs.
                    EventBus.getDefault().post(
                        MessageEvent(
                            "FileOpenActivity",
                            "download_complete",
                            message,
                            0
                        )
                    )
                    EventBus.getDefault().post(
                        MessageEvent(
                            "CollectionActivity",
                            "download_complete",
                            message,
                            0
                        )
                    )
                    if (callback != null) {
                        callback.onSuccess(message)
                    }
                }

            }
        )

    }

    /**
     * Used for non-encrypted images from other senders. It tracks downloadState, 3 then 2 or 1,
     * and resets upOrDownLoad to false on either outcome.
     */
    fun downloadImage(chatMessage: ChatCollectionMessage,callback: Callback? = null) {
        chatMessage.downloadState = 3
        chatMessage.replaceSave()
        UpDownloadCollectionHelper.downloadFile(
            chatMessage,
            object : UpDownloadInterface.OnDownloadCallback {
                override fun onFailure(error: String?) {
                    chatMessage.downloadState = 2
                    chatMessage.upOrDownLoad=false
                    chatMessage.replaceSave()
                    EventBus.getDefault().post(
                        MessageEvent(
                            "CollectionActivity",
                            "download_fail",
                            chatMessage,
                            0
                        )
                    )
                }

                override fun onProgress(progress: DownloadProgress?) {
                    val messageEvent = MessageEvent(
                        "CollectionActivity", "download_progress", chatMessage, 0
                    )
                    // The percentage comes from the progressValue extension; a null progress gives
                    // 0.
                    messageEvent.progress = progress?.progressValue() ?: 0
                    EventBus.getDefault().post(messageEvent)
                }

                override fun onSuccess(file: File?) {
                    chatMessage.upOrDownLoad=false
                    chatMessage.downloadState = 1
                    // Unlike the other paths, success clears local_path and stores the downloaded
                    // file's path in image_path.
                    chatMessage.local_path=""
                    chatMessage.image_path = file?.absolutePath
                    chatMessage.replaceSave()

                    EventBus.getDefault().post(
                        MessageEvent(
                            "CollectionActivity",
                            "download_complete",
                            chatMessage,
                            0
                        )
                    )
                    if (callback != null) {
                        callback.onSuccess(chatMessage)
                    }
                }

            }
        )

    }

    fun downloadVideo(chatMessage: ChatCollectionMessage,callback: Callback? = null) {
        chatMessage.downloadState = 3
        chatMessage.replaceSave()
        // original is set after the in-progress save, so it is written to the database by the save
        // in the success or failure handler.
        chatMessage.original=true
        UpDownloadCollectionHelper.downloadFile(
            chatMessage,
            object : UpDownloadInterface.OnDownloadCallback {
                override fun onFailure(error: String?) {
                    chatMessage.downloadState = 2
                    chatMessage.replaceSave()
                    EventBus.getDefault().post(
                        MessageEvent(
                            "CollectionActivity",
                            "download_fail",
                            chatMessage,
                            0
                        )
                    )
                }

                override fun onProgress(progress: DownloadProgress?) {
                    val messageEvent = MessageEvent(
                        "CollectionActivity", "download_progress", chatMessage, 0
                    )
                    // Same truncated percentage: 0.999 becomes 99, and a null progress gives 0.
                    messageEvent.progress = progress?.let { (it.fraction * 100).toInt() } ?: 0
                    EventBus.getDefault().post(messageEvent)
                }

                override fun onSuccess(file: File?) {
                    chatMessage.downloadState = 1
                    // The video path goes into local_path. The image_path written by the earlier
                    // request in downloadFile is left as it is.
                    chatMessage.local_path = file?.absolutePath
                    chatMessage.replaceSave()
                    EventBus.getDefault().post(
                        MessageEvent(
                            "CollectionActivity",
                            "download_complete",
                            chatMessage,
                            0
                        )
                    )
                    if (callback != null) {
                        callback.onSuccess(chatMessage)
                    }
                }

            }
        )

    }

    /**
     * Empty, so running this as scheduled work downloads nothing.
     */
    override fun onRun() {

    }

    /**
     * Asks for a retry on any exception, within the retry count set when the job was built.
     */
    override fun onShouldRetry(exception: Exception): Boolean {
        return true
    }

    override fun onCanceled() {

    }

    /**
     * Writes no fields, so a recreated job has no message to work on and chatMessage starts out
     * null.
     */
    override fun serialize(dataBuilder: Data.Builder): Data {
        return dataBuilder.build()
    }

}
