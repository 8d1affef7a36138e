/*
 * Runs share work on the injected executor: finding forwardable conversations, turning shared uris
 * into ShareItems through MediaStore, checking size limits, and sending shared items to chosen
 * conversations. Sending has two stages. A public send method copies each item into private
 * storage and records a ShareFileState in the list field. The private sendMessage then snapshots
 * the successful entries and posts a second task that builds, saves and distributes the messages.
 * Callbacks and success are invoked from executor tasks, not from the caller's thread.
 */
package com.evnovik.im.viewmodel

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.annimon.stream.Collectors
import com.annimon.stream.Stream
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CompatType
import com.evnovik.im.common.utils.CompatUtil
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.PhotoBitmapUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.ShareFileState
import com.evnovik.im.core.model.ShareItem
import com.evnovik.im.core.model.ShareResultState
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.response.FileResponse
import com.evnovik.im.core.utils.MediaFileUtil
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.SendUtils
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Resolves shared content and forwards it to conversations.
 */
class ShareRepository(private val executor: Executor) {
    private var count = 0
    /**
     * Results of the current send, one ShareFileState per prepared item; each public send clears
     * it first and the private sendMessage reads it.
     */
    private val list: MutableList<ShareFileState> = ArrayList()

    /**
     * The callback is invoked from the executor task, after the DAO query and the group filter
     * have run.
     */
    fun getConversationsFromForward(callback: (ArrayList<Conversation>) -> Unit) {
        executor.execute(ForwardConversationsTask(callback))
    }

    /**
     * The callback gets null when no uri has an image or video type; otherwise it gets a list that
     * may be shorter than the media uris, or empty, when a query yields no row.
     */
    fun getResolved(uris: List<Uri>, callback: (List<ShareItem>?) -> Unit) {
        executor.execute(Runnable { callback(getResolvedInternal(uris)) })
    }

    /**
     * 分享时媒体类型过滤处理
     */
    private fun getResolvedInternal(uris: List<Uri>): List<ShareItem>? {
        // Each uri is paired with its type, non-media pairs are dropped, and the rest are
        // collected into a uri-to-type map, so a uri that appears twice is keyed once.
        val stream = Stream.of(uris)
            .map(UriToPairMapper)
            .filter(MediaTypeFilter)
            .collect(Collectors.toMap(PairUriExtractor, PairMimeTypeExtractor))!!
        // Null, not an empty list, is what tells the caller that nothing shared was media.
        if (stream.isEmpty()) {
            return null
        }
        val context = AppContextWrapper.getApplicationContext()
        val shareItems: MutableList<ShareItem> = ArrayList()
        for ((key, value) in stream) {
            val uri = key
            val type = value
            val shareItem = getRealPathFromURI(context, uri, type)
            // Uris whose MediaStore query returns no cursor or no row are left out instead of
            // failing the batch.
            shareItem?.let { shareItems.add(it) }
        }
        return shareItems
    }

    /**
     * Queries the content resolver for the path, size and dimensions of one media uri, adding the
     * duration column only for video, and builds a ShareItem from the first row.
     */
    private fun getRealPathFromURI(context: Context, uri: Uri, type: String): ShareItem? {
        // 检查媒体类型
        val isImageType = MediaFileUtil.isImageTypeForUri(type)
        // The image check decides the projection, so a video query asks for five columns and an
        // image query asks for four.
        val projection: Array<String> = if (isImageType) {
            arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.SIZE
            )
        } else {
            arrayOf(
                MediaStore.MediaColumns.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.SIZE
            )
        }

        // 查询内容
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        // A null cursor means the provider returned nothing, and the method falls through to
        // return null.
        cursor?.let {
            // Only the first row is read; an empty cursor is closed and yields null.
            if (it.moveToNext()) {
                // 解析返回的数据
                val filePath = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                val width: Int = it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH))
                var height:Int = it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT))
                val size : Long = it.getLong(it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))

                // 如果是视频，获取持续时间
                var duration = 0L
                if (!isImageType) {
                    // MediaStore reports the duration in milliseconds.
                    duration = it.getLong(it.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))

                }
                // Integer division turns milliseconds into whole seconds, so 12,345 ms becomes 12
                // and anything under 1,000 ms becomes 0; images always get 0.
                val shareItem = ShareItem(filePath,width,height, size,type,duration/1000,null,uri)
                // The cursor is closed here because the return inside let skips the close below.
                it.close()
                return shareItem

            }
            it.close()
        }
        return null
    }

    private fun uploadFile(model: UploadModel, shareItem: ShareItem, total: Int, callback: () -> Unit) {
        UpDownloadInterface.uploadFile(model, object : UpDownloadInterface.OnUploadCallback {
            override fun onFailure(msg: String?) {
                count++
                list.add(ShareFileState(arrayListOf(model.file!!), null, shareItem, false))
                if (count == total) {
                    callback()
                }
            }

            override fun onSuccess(data: ArrayList<FileResponse>) {
                count++
                list.add(ShareFileState(arrayListOf(model.file!!), data, shareItem, true))
                if (count == total) {
                    callback()
                }
            }

            override fun onProgress(progress: com.lzy.okgo.model.Progress?) {}
        })
    }

    private fun uploadVideo(files: ArrayList<File>, shareItem: ShareItem, total: Int, callback: () -> Unit) {
        val fileModel = UploadModel(files[0], uploadType = MessageType.VIDEO, userId = AppSharePre.getId())
        UpDownloadInterface.uploadFile(fileModel, object : UpDownloadInterface.OnUploadCallback {
            override fun onFailure(msg: String?) {
                count++
                list.add(ShareFileState(files, null, shareItem, false))
                if (count == total) {
                    callback()
                }
            }

            override fun onSuccess(data: ArrayList<FileResponse>) {
                //视频上传成功后接着上传图片文件
                val imageModel = UploadModel(files[1], uploadType = MessageType.IMAGE, userId = AppSharePre.getId())
                UpDownloadInterface.uploadFile(imageModel, object : UpDownloadInterface.OnUploadCallback {
                    override fun onFailure(msg: String?) {
                        count++
                        list.add(ShareFileState(files, null, shareItem, false))
                        if (count == total) {
                            callback()
                        }
                    }

                    override fun onSuccess(data1: ArrayList<FileResponse>) {
                        count++
                        list.add(ShareFileState(files, arrayListOf(data[0], data1[0]), shareItem, true))
                        if (count == total) {
                            callback()
                        }
                    }

                    override fun onProgress(progress: com.lzy.okgo.model.Progress?) {}
                })
            }

            override fun onProgress(progress: com.lzy.okgo.model.Progress?) {}
        })
    }

    /**
     * Only an oversized file produces a callback; within the limit the callback is never called,
     * so callers cannot wait on it for a go-ahead.
     */
    fun getResolved(uri: Uri, callback: (ShareResultState) -> Unit) {
        executor.execute(FileSizeLimitTask(uri, callback))
    }

    /**
     * 多张图加多个视频单次发送多条文件消息
     */
    fun sendMessage(
        conversations: List<Conversation>,
        multiItems: List<ShareItem>,
        success: () -> Unit
    ) {
            // Messages go out only once list holds one entry per item. An item that is neither
            // image nor video, or an image or video that fails to copy, keeps the count short, so
            // nothing is sent and success is not called.
            executor.execute(Runnable {
            // Clearing first makes the size check below count only this batch's entries.
            list.clear()

            for(item in multiItems) {

                //处理图片
                if (MediaFileUtil.isImageTypeForUri(item.mimeType)) {
                    // Every item must carry a uri, because the !! throws on null and ends the task
                    // before anything is sent.
                    val file = CompatUtil.copyFileToPrivatePath(CompatType.Image, item.uri!!)
                    val fileModel = UploadModel(file, uploadType = MessageType.IMAGE, userId = AppSharePre.getId())
                    // A failed copy leaves file null and adds no entry. Unlike sendSingleMessage,
                    // images here keep the width and height they already carry.
                    fileModel.file?.let { list.add(ShareFileState(arrayListOf(it), null, item, true)) }
                    // Each item adds at most one entry, so the sizes can match only once the last
                    // item has been handled. For example, with 3 items the send starts after the
                    // third entry, and only if all three were added.
                    if(list.size == multiItems.size) {
                        sendMessage(conversations, success)
                    }
                }
                //处理小视频
                else if (MediaFileUtil.isVideoTypeForUri(item.mimeType)) {
                    val file = CompatUtil.copyFileToPrivatePath(CompatType.Video, item.uri!!)
                    if (file != null && file.exists()) {

                        //这里需要设置视频的原始宽度，高度，和时长
                        val videoAtTimePath: MeasureModel = FileUtils.getVideoAtTimePath(file.absolutePath)
                        item.height = videoAtTimePath.height
                        item.width = videoAtTimePath.width
                        item.duration = videoAtTimePath.duration
                        list.add(ShareFileState(arrayListOf(file), null, item, true))
                        if(list.size == multiItems.size) {
                            sendMessage(conversations, success)
                        }
                    }
                }

            }
        })
    }

    /**
     * 单张图或单个视频文件或单条文本
     */
    fun sendSingleMessage(
        conversations: List<Conversation>,
        singleItem: ShareItem,
        success: () -> Unit
    ) {
        // Each branch adds at most one entry and then calls the private sendMessage; when a copy
        // fails, nothing is added, nothing is sent and success never runs.
        executor.execute(Runnable {
            list.clear()

            //处理图片
            if (MediaFileUtil.isImageTypeForUri(singleItem.mimeType)) {
                val file = CompatUtil.copyFileToPrivatePath(CompatType.Image, singleItem.uri!!)
                //这里需要设置图片的原始宽度，高度
                val bitmapWidthHeight = PhotoBitmapUtils.getBitmapWidthHeight(file?.absolutePath)
                if(bitmapWidthHeight != null) {
                    singleItem.width = bitmapWidthHeight.width
                    singleItem.height = bitmapWidthHeight.height
                }
                val fileModel = UploadModel(file, uploadType = MessageType.IMAGE, userId = AppSharePre.getId())
                // Without a copied file, this branch ends with no send and no success callback.
                if (fileModel.file != null) {
                    list.add(ShareFileState(arrayListOf(fileModel.file!!), null, singleItem, true))
                    sendMessage(conversations, success)
                }
            }
            //处理小视频
            else if (MediaFileUtil.isVideoTypeForUri(singleItem.mimeType)) {
                val file = CompatUtil.copyFileToPrivatePath(CompatType.Video, singleItem.uri!!)
                if (file != null && file.exists()) {

                    //这里需要设置视频的原始宽度，高度，和时长
                    val videoAtTimePath: MeasureModel = FileUtils.getVideoAtTimePath(file.absolutePath)
                    singleItem.height = videoAtTimePath.height
                    singleItem.width = videoAtTimePath.width
                    singleItem.duration = videoAtTimePath.duration
                    list.add(ShareFileState(arrayListOf(file), null, singleItem, true))
                    sendMessage(conversations, success)
                }
            }
            //处理文本类型转发
            else if (MediaFileUtil.isTextType(singleItem.mimeType)) {
                // Text carries no files; the private sendMessage builds an article message from
                // the item's title and text.
                list.add(ShareFileState(null, null, singleItem, true))
                sendMessage(conversations, success)
            }
            //处理其他类型转发
            else {
                // Other types need a uri; without one this branch does nothing and success is not
                // called.
                val uri = singleItem.uri
                if (uri != null) {
                    // The display name is read from the source uri, and the private sendMessage
                    // later puts it on the message in place of the name createFileMessage sets.
                    val fileName = CompatUtil.getFileName(uri)
                    val file = CompatUtil.copyFileToPrivatePath(CompatType.File, uri)
                    if (file != null && file.exists()) {
                        singleItem.fileName = fileName

                        val fileModel = UploadModel(file, uploadType = MessageType.FILE, userId = AppSharePre.getId())
                        // The !! cannot fail here because file was checked for null just above.
                        list.add(ShareFileState(arrayListOf(fileModel.file!!), null, singleItem, true))
                        sendMessage(conversations, success)
                    }
                }
            }
        })
    }



    /**
     * 文件类和文本类型分发转发
     */
    private fun sendMessage(conversations: List<Conversation>, success: () -> Unit) {
        // Each successful entry is sent to every conversation. For example, 3 items to 2
        // conversations gives 6 messages.
        // This local list shadows the field, so only successful entries are sent.
        val list = list.filter {
            it.isSuccess
        }
        // Sending runs as a separate executor task, so this method returns to the preparing task
        // right after filtering.
        executor.execute(Runnable {

            list.forEach {
                conversations.forEach sub@{ conversation ->

                    val shareItem = it.shareItem
                    //单聊
                    if (conversation.chatType == ConversationType.SINGLE_CHAT.value
                            || conversation.chatType == ConversationType.FILE_ASSISTANT.value) {
                        val friendInfo = conversation.friendInfo
                        //分享文本类型
                        if (MediaFileUtil.isTextType(shareItem?.mimeType)) {
                            // A missing title or text becomes an empty string rather than blocking
                            // the message.
                            val content = shareItem?.title ?: ""
                            val articleContent = shareItem?.text ?: ""
                            val message: ChatMessage =
                                    ChatHelper._createArticleMessage(content, articleContent, "")
                            // Only single chats set a receiver; group messages carry just the room
                            // id.
                            message.receiver = friendInfo.friend_id
                            message.roomid = conversation.roomId
                            // The message is saved locally before it is handed to SendUtils.
                            message.replaceSave()
                            SendUtils(friendInfo).sendMessageDistribute(message)
                        } else {
                            // A fresh UUID per message gives each conversation its own message id.
                            // For example, one file shared to 2 chats yields 2 ids. Duration falls
                            // back to 0 and size is passed as a string or null.
                            val message: ChatMessage = ChatHelper.createFileMessage(
                                    it.files, conversation.roomId, friendInfo?.friend_id,
                                    shareItem?.duration ?: 0L, UUID.randomUUID().toString(),
                                    shareItem?.size?.toString()
                            )
                            message.sourceId = null
                            // The name is set only when the item has one, as items from the
                            // other-types branch do.
                            if (!shareItem?.fileName.isNullOrEmpty()) {
                                message.fileName = shareItem?.fileName
                            }
                            // A file detected as audio goes out as a plain file message.
                            if(message.type == "audio") {
                                message.type = "file"
                            }
                            message.measureInfo = null
                            message.replaceSave()
                            SendUtils(friendInfo).sendMessageDistribute(message)
                        }
                    }
                    //群聊
                    else {
                        //分享文本类型
                        if (MediaFileUtil.isTextType(shareItem?.mimeType)) {
                            val content = shareItem?.title ?: ""
                            val articleContent = shareItem?.text ?: ""
                            val message: ChatMessage = ChatHelper._createArticleMessage(content, articleContent, "")
                            message.roomid = conversation.roomId
                            message.replaceSave()
                            // The group is looked up for every message; when no GroupInfo exists,
                            // the message stays saved locally but is not distributed.
                            val groupInfo: GroupInfo? = GroupDao.getGroupInfo(conversation.roomId)
                            if (groupInfo != null) {
                                val sendUtils = SendUtils(groupInfo!!)
                                // When isEncryptGroup is 1, the member list is loaded and attached
                                // to SendUtils before distribution.
                                if (groupInfo.isEncryptGroup == 1) {
                                    val members = GroupMemberDao.getGroupMembers(groupInfo.roomId)
                                    sendUtils.groupMembers = members
                                }
                                sendUtils.sendMessageDistribute(message)
                            }
                        } else {
                            // Group file messages get a null receiver, matching the group text
                            // case above.
                            val message = ChatHelper.createFileMessage(
                                    it.files, conversation.roomId, null,
                                    shareItem?.duration ?: 0L, UUID.randomUUID().toString(),
                                    shareItem?.size?.toString()
                            )
                            message.sourceId = null
                            if (!shareItem?.fileName.isNullOrEmpty()) {
                                message.fileName = shareItem?.fileName
                            }
                            if(message.type == "audio") {
                                message.type = "file"
                            }
                            message.measureInfo = null
                            message.replaceSave()
                            val groupInfo: GroupInfo? = GroupDao.getGroupInfo(conversation.roomId)
                            if (groupInfo != null) {
                                val sendUtils = SendUtils(groupInfo!!)
                                if (groupInfo.isEncryptGroup == 1) {
                                    val members = GroupMemberDao.getGroupMembers(groupInfo.roomId)
                                    sendUtils.groupMembers = members
                                }
                                sendUtils.sendMessageDistribute(message)
                            }

                        }
                    }
                }
            }

            // success runs once, after every entry has been handed to SendUtils for every
            // conversation; no per-message result is checked before it.
            success()
        })
    }
}
