/*
 * Reads, deletes and updates GroupInfo rows by roomId, and lists every group.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.GroupInfo

import org.litepal.crud.DataSupport

object GroupDao {

    fun getGroupInfo(roomId: String): GroupInfo? {
        return DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)
    }

    fun getGroups(): List<GroupInfo> {
        return DataSupport.findAll(GroupInfo::class.java)
    }

    fun delete(roomId: String) {
        DataSupport.deleteAll(GroupInfo::class.java, "roomId=?", roomId)
    }

    /**
     * Stores isSpeak directly as forbidSpeakFlag and saves it. When no group has this roomId,
     * nothing changes.
     */
    fun updateGroupSilenced(roomId: String, isSpeak: Boolean) {
        val info = DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)
        info?.let {
            it.forbidSpeakFlag = isSpeak
            it.replaceSave()
        }
    }
}
