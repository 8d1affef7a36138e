/*
 * Stores pending messages as raw JSON in WaitingMessage rows, optionally tagged with a backId. The
 * one-argument save and saveMessageFromJsonFlag store flag false, while the two-argument save
 * stores flag true. deleteFromBackId matches only flag=1 rows, so it removes only messages from
 * that last save. The constants are backId values, and offlineMsgAllExist checks for
 * OFFLINE_MSG_ALL.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.WaitingMessage

import org.litepal.crud.DataSupport

object WaitingMessageDao {
    const val OFFLINE_MSG_ALL: String = "1001"
    const val OFFLINE_MSG_ROOM: String = "1002"

    fun saveMessageFromJson(json: String) {
        val message = WaitingMessage()
        message.content = (json)
        message.flag = (false)
        message.save()
    }

    fun offlineMsgAllExist(): Boolean {
        val message =
            DataSupport.where("backId=?", OFFLINE_MSG_ALL).find(WaitingMessage::class.java)
        return !message.isNullOrEmpty()
    }

    fun saveMessageFromJsonFlag(json: String, backId: String) {
        val message = WaitingMessage()
        message.content = (json)
        message.backId = (backId)
        message.flag = (false)
        // LitePal updates rows that already have this backId, or inserts a new row if none exist,
        // so the backId stays unique here.
        message.saveOrUpdate("backId=?", backId)
    }

    fun saveMessageFromJson(json: String, backId: String) {
        val message = WaitingMessage()
        message.content = (json)
        message.flag = (true)
        message.backId = (backId)
        message.save()
    }

    fun deleteFromBackId(backId: String?) {
        // A null backId is replaced with an empty string, and only the first matching row is
        // deleted.
        val waitingMessage =
            DataSupport.where("flag=? and backId=?", 1.toString(), backId ?: "")
                .findFirst(WaitingMessage::class.java)
        waitingMessage?.delete()
    }

    fun getMessages(): List<WaitingMessage>? {
        return DataSupport.findAll(WaitingMessage::class.java)
    }

    fun delete() {
        DataSupport.deleteAll(WaitingMessage::class.java)
    }
}
