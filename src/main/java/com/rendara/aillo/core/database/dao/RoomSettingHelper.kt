/*
 * Looks up per-room settings and replaces the whole settings table in one call.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.RoomSettingRecords

import org.litepal.crud.DataSupport

object RoomSettingHelper {

    fun getRoomSetting(roomId: String): RoomSettingRecords? {
        return DataSupport.where("roomId=?", roomId).findFirst(RoomSettingRecords::class.java)
    }

    /**
     * Deletes every existing row before saving, so an empty list leaves the table empty.
     */
    fun saveAllRecords(records: List<RoomSettingRecords>) {
        DataSupport.deleteAll(RoomSettingRecords::class.java)
        DataSupport.saveAll(records)
    }
}
