/*
 * Stores raw JSON payloads as WaitingMessage rows keyed by backId, and later reads, converts or
 * deletes them. Rows saved through saveMessageFromJson carry flag true, and only those rows are
 * seen by getWaitingMessage and deleteFromBackId. saveMessageFromJsonFlag writes flag-false rows,
 * which deleteFlag clears. jsonToObject turns a stored payload into ChatMessage objects by looking
 * each id up through MessageDao.
 */
package com.evnovik.im.core.database.dao

import com.google.gson.Gson
import com.alibaba.fastjson.JSON
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.WaitingMessage
import com.evnovik.im.core.model.ReadMessage
import com.evnovik.im.core.model.RoomMessages
import org.litepal.crud.DataSupport

object WaitingMessageDao {
    /**
     * Reserved backId values. offlineMsgAllExist checks for any row saved under OFFLINE_MSG_ALL.
     */
    const val OFFLINE_MSG_ALL: String = "1001"
    const val OFFLINE_MSG_ROOM: String = "1002"

    fun offlineMsgAllExist(): Boolean {
        return !DataSupport.where("backId=?", OFFLINE_MSG_ALL).find(WaitingMessage::class.java).isNullOrEmpty()
    }

    /**
     * Always inserts a new row, so saving the same backId twice leaves two rows.
     */
    fun saveMessageFromJson(json: String, backId: String, type: String = "normal") {
        val instance = WaitingMessage()
        instance.content = json
        instance.flag = true
        instance.backId = backId
        instance.type = type
        instance.save()
    }

    fun getMessages(): List<WaitingMessage> {
        return DataSupport.findAll(WaitingMessage::class.java)
    }

    /**
     * Example: if the record's data.content is ["a","b"] and only a is found, a is marked fr,
     * saved and returned in a RoomMessages keyed by a's roomid. Returns null when the backId has
     * no row or when no id matches. The return inside run exits the whole function.
     */
    fun jsonToObject(backId: String): RoomMessages? {
        getRecord(backId)?.run {
            val readMessage = Gson().fromJson(content, ReadMessage::class.java)
            val readList = JSON.parseArray(readMessage?.data?.content, String::class.java)
            val list = ArrayList<ChatMessage>()
            readList?.filterNotNull()?.forEach { msgId ->
                MessageDao.getFirstMessage(msgId)?.let {
                    it.fr = true
                    it.replaceSave()
                    list.add(it)
                }
            }
            return if (list.size > 0) RoomMessages(list[0].roomid, list) else null
        }
        return null
    }

    fun isExist(backId: String): Boolean {
        return DataSupport.where("backId=?", backId).findFirst(WaitingMessage::class.java) != null
    }

    fun saveMessageFromJsonFlag(json: String, backId: String) {
        val instance = WaitingMessage()
        instance.content = json
        instance.backId = backId
        instance.flag = false
        // Updates the row that already holds this backId instead of adding another.
        instance.saveOrUpdate("backId=?", backId)
    }

    fun getWaitingMessage(ack: String?): WaitingMessage? {
        return DataSupport.where("flag=? and backId=?", 1.toString(), ack?:"")
            .findFirst(WaitingMessage::class.java)
    }

    fun deleteFlag() {
        DataSupport.deleteAll(WaitingMessage::class.java, "flag=?", "0")
    }

    fun delete() {
        DataSupport.deleteAll(WaitingMessage::class.java)
    }

    fun deleteFromBackId(backId: String?) {
        getWaitingMessage(backId)?.apply {
            // Inside apply this calls the row's own delete, so only this record is removed. The
            // object's delete, which clears the whole table, is not called.
            delete()
        }
    }

    /**
     * Unlike getWaitingMessage, this matches rows with either flag value.
     */
    fun getRecord(backId: String): WaitingMessage? {
        return DataSupport.where("backId=?", backId)
            .findFirst(WaitingMessage::class.java)
    }
}
