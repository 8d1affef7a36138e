/*
 * Sends one group chat message as a per-recipient encrypted bundle. run() puts the shared message
 * fields into one JSON object and encrypts a copy for every other member who has an identity
 * record. It then gzips that array, writes it to a uniquely named text file and uploads the file.
 * SendUploadCallback receives the shared object and the list of re-keyed members, and finishes the
 * send once the upload URL is known.
 */
package com.evnovik.im.helper

import android.util.Log
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.common.utils.FileUtils
import com.evnovik.im.common.utils.Formatter
import com.evnovik.im.common.utils.ZipUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.IdentityRecords
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.UploadModel
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.crud.DataSupport

internal class SendRunnable(
        val sendUtils: SendUtils,
        val chatMessage: ChatMessage,
        private val groupMembers: List<GroupMember>?,
        val isReSend: Boolean
) : Runnable {
    override fun run() {
        val arrGroupChatData = JSONArray()
        // userId is compared with each member below, so the sender never gets an entry of their
        // own.
        val userId = AppSharePre.getId()
        val objData = JSONObject()
        sendUtils.jsonPut(objData, "senderName", AppSharePre.getPersonalInfo().name)
        sendUtils.jsonPut(objData, "senderAvatar", AppSharePre.getPersonalInfo().avatar)
        sendUtils.jsonPut(objData, "sender", chatMessage.sender)
        sendUtils.jsonPut(objData, "duration", chatMessage.duration)
        sendUtils.jsonPut(objData, "type", chatMessage.type)
        sendUtils.jsonPut(objData, "roomId", chatMessage.roomid)
        sendUtils.jsonPut(objData, "backId", chatMessage.backId)
        sendUtils.jsonPut(objData, "fileName", chatMessage.fileName)
        sendUtils.jsonPut(objData, "fileSize", chatMessage.fileSize)
        sendUtils.jsonPut(objData, "sourceId", chatMessage.sourceId)
        sendUtils.jsonPut(objData, "measureInfo", chatMessage.measureInfo)

        //是否为加密消息  加密消息:1
        chatMessage.isCryptoMessage=1
        sendUtils.jsonPut(objData, "isCryptoMessage",
                1)

        val atModelList = chatMessage.atModelList

        // atModelList is added only when non-empty, so a message with no mentions carries no such
        // key.
        if (!atModelList.isNullOrEmpty()) {
            val list = JSONArray()
            atModelList.forEach {
                list.put(JSONObject().apply {
                    put("userId", it.userId)
                    put("userName", it.userName)
                })
            }
            sendUtils.jsonPut(objData, "atModelList", list)
        }

        //应该发送的人
        val sendGroupMembers = ArrayList<GroupMember>()

        // groupMembers must be non-null here, because the !! throws otherwise. Example: members
        // self, B with an identity record and C without one give an array holding only B's entry,
        // and C is skipped with no retry.
        for (i in groupMembers!!.indices) {
            val objGroupChatData = JSONObject()
            if (groupMembers[i].userId != userId) {
                sendUtils.jsonPut(objGroupChatData, "receiver", groupMembers[i].userId)
                val identityRecords = DataSupport.where("address=?", groupMembers[i].userId).findFirst(IdentityRecords::class.java)
                if (identityRecords != null) {
                    sendUtils.jsonPut(objGroupChatData, "remoteIdentityKey", identityRecords.key)
                    try {
                        // Only IllegalArgumentException is caught; any other exception thrown here
                        // ends run() before the upload.
                        sendUtils.encrypt(objGroupChatData, chatMessage, groupMembers[i].userId)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                        //加密失败时重新初始化该成员的密钥
                        if (CryptoHelper.initMemberKeys(listOf(groupMembers[i].userId?.toLong() ?: 0L))) {
                            sendGroupMembers.add(groupMembers[i])
                        }
                        continue
                    }

                    arrGroupChatData.put(objGroupChatData)
                }
            }
        }

        // The whole array travels as an uploaded file, so the socket frame built later carries
        // only its URL.
        val zipJson = ZipUtils.gzip(arrGroupChatData.toString())
        Log.e("aabbcc", "encryptGroupChatDataStr:" + DateFormatHelper.formatDate(System.currentTimeMillis()))
        //长字符串生成文件
        FileUtils.makeFolders(Constants.SENT_LONG_STRING_PATH + File.separator)
        // Names look like <random uuid>_<millis>.txt, so two sends in the same millisecond still
        // get different files.
        val filePath = Constants.SENT_LONG_STRING_PATH + File.separator + UUID.randomUUID() + "_" + System.currentTimeMillis() + ".txt"
        val f = FileUtils.writeFile(zipJson.toByteArray(), filePath)

        // The upload target is the group type prefix followed by the room id.
        val uploadModel = UploadModel(file = f, _messageType = MessageType.FILE, userId = AppSharePre.getId(), target = Formatter.getGroupType() + chatMessage.roomid)
        UpDownloadInterface.uploadFile(uploadModel, SendUploadCallback(this, objData, sendGroupMembers))
    }
}
