/*
 * Reads and updates the locally stored GroupMember rows of a room through LitePal query chains,
 * keyed by roomId and, for single members, by userId. The update methods load one row, change one
 * field on the loaded object and persist it with replaceSave, and they do nothing when no row
 * matches. Most list queries keep only rows whose delflag column equals the string "false", and
 * some sort by adminType descending so that higher values come first.
 */
package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.GroupMember;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.litepal.crud.DataSupport;

public final class GroupMemberDao {
    public static final GroupMemberDao INSTANCE = new GroupMemberDao();

    private GroupMemberDao() {
    }

    /**
     * Returns the updated member, or null when no row matches. The lookup goes through
     * getGroupSelfMember, which does not filter on delflag, so a row flagged as deleted is updated
     * too.
     */
    public static GroupMember updateMemberAdminType(String roomId, String userId, int adminType) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        GroupMember groupSelfMember = INSTANCE.getGroupSelfMember(roomId, userId);
        if (groupSelfMember != null) {
            groupSelfMember.setAdminType(adminType);
            groupSelfMember.replaceSave();
            return groupSelfMember;
        }
        return null;
    }

    public static void updateOwnerAdminType(String roomId, int adminType) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Changes only the first live row in the room with adminType 9 that the database returns.
        // Nothing happens when there is no such row.
        GroupMember findFirst = DataSupport.where("roomId=? and delflag=? and adminType=?", roomId, "false", "9").findFirst(GroupMember.class);
        if (findFirst != null) {
            findFirst.setAdminType(adminType);
            findFirst.replaceSave();
        }
    }

    public static void updateSilenced(String roomId, String userId, boolean forbidSpeakFlag) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        GroupMember groupSelfMember = INSTANCE.getGroupSelfMember(roomId, userId);
        if (groupSelfMember != null) {
            groupSelfMember.setForbidSpeakFlag(forbidSpeakFlag);
            groupSelfMember.replaceSave();
        }
    }

    /**
     * Only userId is null-checked, and roomId is bound as given. Returns the first match or null.
     */
    public static GroupMember getGroupSelfMember(String roomId, String userId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        return DataSupport.where("roomId=? and userId=?", roomId, userId).findFirst(GroupMember.class);
    }

    public static List<GroupMember> getGroupMembers(String roomId) {
        return DataSupport.where("roomId=? and delflag=?", roomId, "false").order("adminType desc").find(GroupMember.class);
    }

    public static List<GroupMember> getGroupMembersBySetting(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Same query as getGroupMembers but capped at 31 rows, so at most 31 members come back,
        // highest adminType first.
        return DataSupport.where("roomId=? and delflag=?", roomId, "false").order("adminType desc").limit(31).find(GroupMember.class);
    }

    public static List<GroupMember> getGroupManagers(String roomId) {
        // Members whose adminType is 1. There is no delflag filter, so flagged rows are included.
        return DataSupport.where("roomId=? and adminType = ?", roomId, "1").order("adminType desc").find(GroupMember.class);
    }

    /**
     * Returns every live member of the room except the given userId, in no stated order.
     */
    public static List<GroupMember> getGroupMember(String roomId, String userId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        return DataSupport.where("roomId=? and delflag=? and userId !=?", roomId, "false", userId).find(GroupMember.class);
    }

    public static GroupMember getGroupMemberOnly(String roomId, String userId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        return DataSupport.where("roomId=? and userId ==?", roomId, userId).findFirst(GroupMember.class);
    }

    public static void deleteMember(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Removes every GroupMember row for the room outright, whatever its delflag, instead of
        // setting the flag.
        DataSupport.deleteAll(GroupMember.class, "roomId=?", roomId);
    }

    public static List<GroupMember> getGroupMembersFromLord(String roomId) {
        // Live members whose adminType is anything other than 9.
        return DataSupport.where("roomId=? and delflag=? and adminType != ?", roomId, "false", "9").find(GroupMember.class);
    }

    public static List<GroupMember> getGroupMembersFromManagers(String roomId) {
        return DataSupport.where("roomId=? and delflag=? and adminType!=?", roomId, "false", "9").find(GroupMember.class);
    }

    public static List<GroupMember> getGroupMembersOrdinary(String roomId) {
        // Live members whose adminType is exactly 0. String.valueOf(0) yields "0" for the bound
        // argument.
        return DataSupport.where("roomId=? and delflag=? and adminType=?", roomId, "false", String.valueOf(0)).find(GroupMember.class);
    }
}
