package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.RoomSettingRecords;

import h.a0.d.l;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Stateless singleton holding per-room settings; at most one RoomSettingRecords row per roomId is
 * expected, since lookups take the first match.
 */
public final class RoomSettingHelper {
    public static final RoomSettingHelper INSTANCE = new RoomSettingHelper();

    private RoomSettingHelper() {
    }

    /**
     * Returns null when the room has no stored setting.
     */
    public final RoomSettingRecords getRoomSetting(String roomId) {
        l.b(roomId, "roomId");
        return DataSupport.where("roomId=?", roomId).findFirst(RoomSettingRecords.class);
    }

    /**
     * Returns the stored setting, or a new unsaved default that is not written until a replaceSave
     * call.
     */
    public final RoomSettingRecords initRoomSetting(String roomId) {
        l.b(roomId, "roomId");
        RoomSettingRecords roomSetting = RoomSettingHelper.INSTANCE.getRoomSetting(roomId);
        if (roomSetting == null) {
            roomSetting = new RoomSettingRecords();
            roomSetting.setRoomId(roomId);
            // The flags are the strings "false" or "true", not booleans.
            roomSetting.setTopFlag("false");
            roomSetting.setShieldFlag("false");
            roomSetting.setDisappearingMessage(0);
        }
        return roomSetting;
    }

    /**
     * Removes every stored row before saving, so the table ends up holding exactly the given
     * records. An empty list leaves it empty.
     */
    public final void saveAllRecords(List<? extends RoomSettingRecords> records) {
        l.b(records, "records");
        DataSupport.deleteAll(RoomSettingRecords.class, new String[0]);
        DataSupport.saveAll(records);
    }

    public final RoomSettingRecords saveDisappearingMessage(String roomId, int disappearingMessage) {
        l.b(roomId, "roomId");
        RoomSettingRecords initRoomSetting = RoomSettingHelper.INSTANCE.initRoomSetting(roomId);
        initRoomSetting.setDisappearingMessage(disappearingMessage);
        initRoomSetting.replaceSave();
        return initRoomSetting;
    }

    /**
     * Copies only the top and shield flags from records. The stored disappearing-message value is
     * kept.
     */
    public final RoomSettingRecords saveRecord(String roomId, RoomSettingRecords records) {
        l.b(roomId, "roomId");
        l.b(records, "t");
        RoomSettingRecords initRoomSetting = RoomSettingHelper.INSTANCE.initRoomSetting(roomId);
        initRoomSetting.setTopFlag(records.getTopFlag());
        initRoomSetting.setShieldFlag(records.getShieldFlag());
        initRoomSetting.replaceSave();
        return initRoomSetting;
    }

    /**
     * Pushes every stored setting into ConversationDao; nothing is read back here.
     */
    public final void initRoomSetting() {
        List<RoomSettingRecords> all = DataSupport.findAll(RoomSettingRecords.class, new long[0]);
        if (all != null) {
            ConversationDao.INSTANCE.updateConversation(all);
        }
    }
}
