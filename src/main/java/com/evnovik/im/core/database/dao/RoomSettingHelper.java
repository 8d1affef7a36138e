/*
 * Reads and writes per-room settings rows through LitePal's DataSupport, keyed by roomId. The
 * roomId-based methods go through getRoomSetting, either directly or via initRoomSetting(roomId),
 * which returns the stored row or an unsaved default with both flags "false" and a
 * disappearing-message value of 0. The two single-room save methods change fields on that object
 * and call replaceSave. saveAllRecords replaces the whole table, and the no-argument
 * initRoomSetting hands every stored row to ConversationDao.
 */
package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.RoomSettingRecords;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.litepal.crud.DataSupport;

public final class RoomSettingHelper {
    public static final RoomSettingHelper INSTANCE = new RoomSettingHelper();

    private RoomSettingHelper() {
    }

    public static RoomSettingRecords getRoomSetting(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        return DataSupport.where("roomId=?", roomId).findFirst(RoomSettingRecords.class);
    }

    public static RoomSettingRecords initRoomSetting(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        RoomSettingRecords roomSetting = RoomSettingHelper.INSTANCE.getRoomSetting(roomId);
        // A null lookup means no row exists for roomId; the defaults built below are not persisted
        // here, so a caller that only reads gets a transient object.
        if (roomSetting == null) {
            roomSetting = new RoomSettingRecords();
            roomSetting.setRoomId(roomId);
            roomSetting.setTopFlag("false");
            roomSetting.setShieldFlag("false");
            roomSetting.setDisappearingMessage(0);
        }
        return roomSetting;
    }

    public static void saveAllRecords(List<? extends RoomSettingRecords> records) {
        Intrinsics.checkParameterIsNotNull(records, "records");
        // Empties the table before inserting, so any row not in records is lost; an empty list
        // leaves no settings at all.
        DataSupport.deleteAll(RoomSettingRecords.class, new String[0]);
        DataSupport.saveAll(records);
    }

    public static RoomSettingRecords saveDisappearingMessage(String roomId, int disappearingMessage) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Works on the stored row when there is one, so its flags survive; a new room starts from
        // the defaults and only the disappearing-message value changes.
        RoomSettingRecords initRoomSetting = RoomSettingHelper.INSTANCE.initRoomSetting(roomId);
        initRoomSetting.setDisappearingMessage(disappearingMessage);
        initRoomSetting.replaceSave();
        return initRoomSetting;
    }

    public static RoomSettingRecords saveRecord(String roomId, RoomSettingRecords records) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        Intrinsics.checkParameterIsNotNull(records, "t");
        // Only the top and shield flags are copied from the argument; the disappearing-message
        // value stays as stored, or 0 for a room without a row.
        RoomSettingRecords initRoomSetting = RoomSettingHelper.INSTANCE.initRoomSetting(roomId);
        initRoomSetting.setTopFlag(records.getTopFlag());
        initRoomSetting.setShieldFlag(records.getShieldFlag());
        initRoomSetting.replaceSave();
        return initRoomSetting;
    }

    public static void initRoomSetting() {
        List<RoomSettingRecords> all = DataSupport.findAll(RoomSettingRecords.class, new long[0]);
        // The full list is passed on in one call, not row by row.
        if (all != null) {
            ConversationDao.INSTANCE.updateConversation(all);
        }
    }
}
