/*
 * Reads friend rows and friend-verification requests through LitePal. Deleting a friend is soft:
 * delFlag is set to the string "true". Most lookups require delFlag "false", and the list queries
 * also require blacklistFlag "false", while getFriend and getFriendInfoNoDelFlag ignore both
 * flags. updateVerifyInfo replaces the verification requests as a whole.
 */
package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.model.AddFriendBean;

import java.util.List;

import org.litepal.crud.DataSupport;

public final class FriendInfoDao {
    /**
     * isOffical compares against this same room id as a literal.
     */
    private static final String OFFICIAL_ROOMID = "100001";
    public static final FriendInfoDao INSTANCE = new FriendInfoDao();

    private FriendInfoDao() {
    }

    /**
     * Matches by friend_id; the rows stay and are still returned by getFriend and
     * getFriendInfoNoDelFlag.
     */
    public static void delete(String friendId) {
        FriendInfo friendInfo = new FriendInfo();
        friendInfo.setDelFlag("true");
        friendInfo.updateAll("friend_id=?", friendId);
    }

    /**
     * Hard delete of every row, soft-deleted ones included.
     */
    public static void deleteAll() {
        DataSupport.deleteAll(FriendInfo.class);
    }

    public static FriendInfo getFriend(String roomId) {
        return DataSupport.where("roomId = ?", roomId).findFirst(FriendInfo.class);
    }

    public static FriendInfo getFriendInfo(String friendId) {
        return DataSupport.where("friend_id=? and delFlag=?", friendId, "false").findFirst(FriendInfo.class);
    }

    public static FriendInfo getFriendInfoFromCrypto(String roomId) {
        return DataSupport.where("cryptoRoomId=? and delFlag=?", roomId, "false").findFirst(FriendInfo.class);
    }

    public static FriendInfo getFriendInfoFromRoomId(String roomId) {
        return DataSupport.where("roomId=? and delFlag=?", roomId, "false").findFirst(FriendInfo.class);
    }

    public static List<FriendInfo> getFriendInfoFromSearch(String info) {
        // info is wrapped in % wildcards for a substring match on name or mobile, so "ann" matches
        // "Joanna". A % or _ inside info also acts as a wildcard, and a null info becomes the
        // pattern "%null%".
        List<FriendInfo> friendInfos = DataSupport.where("(showName like ? or mobile like ?) and delflag=? and blacklistFlag = ?  ", '%' + info + '%', '%' + info + '%', "false", "false").find(FriendInfo.class);

        return friendInfos;
    }

    public static FriendInfo getFriendInfoNoDelFlag(String friendId) {
        return DataSupport.where("friend_id=?", friendId).findFirst(FriendInfo.class);
    }

    public static List<FriendInfo> getFriends() {
        return DataSupport.where("delflag=? and blacklistFlag=?", "false", "false").find(FriendInfo.class);
    }

    public static int getFriendsCount() {
        // Counts the same rows that getFriends returns.
        return DataSupport.select("roomId").where("delflag=? and blacklistFlag=?", "false", "false").count(FriendInfo.class);
    }

    public static List<AddFriendBean> getVerifyInfo() {
        List<AddFriendBean> verifyInfo = DataSupport.findAll(AddFriendBean.class);
        return verifyInfo;
    }

    public static boolean isEncrypt(String roomId) {
        // True when no row has this roomId, whatever its flags, but a non-deleted row has it as
        // cryptoRoomId.
        return getFriend(roomId) == null && getFriendInfoFromCrypto(roomId) != null;
    }

    public static boolean isOffical(String roomId) {
        return "100001".equals(roomId);
    }

    public static void updateVerifyInfo(List<? extends AddFriendBean> list) {
        // The table is cleared first, so a null or empty list leaves no requests at all.
        DataSupport.deleteAll(AddFriendBean.class);
        int count = list != null ? list.size() : 0;
        if (count > 0) {
            for (AddFriendBean bean : list) {
                bean.save();
            }
        }

    }
}
