/*
 * Keeps in-memory caches of friends, groups and group members next to the LitePal database, and
 * offers sort, search and message-check helpers. Network lists enter through initFriends and
 * initGroups, which delete local rooms missing from the new list and then save the rest. The save
 * paths also rebuild the lookup maps and the cached lists. The getters fill a cache lazily from
 * the database when it is null, or when a list cache is empty. The setters replace the cache
 * outright.
 */
package com.evnovik.im.common.utils

import android.content.Context
import com.alibaba.fastjson.JSON
import com.evnovik.im.common.R
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.widget.index.PickerInfo
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.CallLogDao
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.model.MeasureModel
import com.evnovik.im.core.model.MessageType
import java.io.File
import java.util.regex.Pattern
import org.litepal.crud.DataSupport

object DataHelper {

    /**
     * Sorted by sortName when filled by getFriendsFromDao, but holds the raw query order when
     * getFriendInfoList loads it.
     */
    private var friendInfoList: ArrayList<FriendInfo>? = null
    private var groupInfoList: ArrayList<GroupInfo>? = null
    private var groupMembers: List<GroupMember>? = null
    /**
     * One friend can sit under several keys here (roomId, friend_id and cryptoRoomId), so the map
     * size is not the number of friends.
     */
    private var friendMap: HashMap<String, FriendInfo>? = null
    private var groupMap: HashMap<String, GroupInfo>? = null
    private var ordinaryGroup: ArrayList<GroupInfo>? = null

    fun isInteger(str: String): Boolean {
        // An optional sign followed by digits, and the value must fit in an Int.
        val pattern = Pattern.compile("^[-\\+]?[\\d]*$")
        // The regex alone accepts a lone "+" or "-" and overlong digit runs, and toIntOrNull
        // rejects those. So "42" gives true, "+" gives false, and "99999999999" gives false.
        return pattern.matcher(str).matches() && str.toIntOrNull() != null
    }

    fun isFilterMessage(it: ChatMessage): Boolean {
        // Only encrypted messages without a fileKey are checked against local files. Every other
        // message gives true without touching the disk.
        return if (it.isCrypto && it.fileKey.isNullOrEmpty()) {
            when {
                it.type == MessageType.IMAGE.type -> !(it.image_path.isNullOrEmpty() || !File(it.image_path).exists())
                it.type == MessageType.VIDEO.type -> {
                    // A video needs both files: the one at local_path, and a first frame found
                    // either at image_path or at the frameUrl parsed from measureInfo.
                    val firstFrameExists = if (!it.local_path.isNullOrEmpty()) {
                        File(it.local_path).exists()
                    } else {
                        false
                    }
                    val isExists = if (it.image_path.isNullOrEmpty()) {
                        // image_path takes priority. measureInfo is parsed only when image_path is
                        // empty, and a missing frameUrl counts as absent.
                        if (!it.measureInfo.isNullOrEmpty()) {
                            val head: MeasureModel =
                                JSON.parseObject(it.measureInfo, MeasureModel::class.java)
                            if (head.frameUrl.isNullOrEmpty()) {
                                false
                            } else {
                                File(head.frameUrl).exists()
                            }
                        } else {
                            false
                        }
                    } else {
                        File(it.image_path).exists()
                    }
                    firstFrameExists && isExists
                }
                it.type == MessageType.AUDIO.type || it.type == MessageType.FILE.type -> {
                    !(it.local_path.isNullOrEmpty() || !File(it.local_path).exists())
                }

                else -> {
                    true
                }
            }
        } else {
            true
        }

    }

    fun sortByFriends(friends: List<FriendInfo>): ArrayList<FriendInfo> {

        val result = ArrayList<FriendInfo>()

        friends.sortedBy { it.sortName }.apply {

            result.addAll(this)

        }
        return result
    }

    /**
     * Only replaces entries whose key is already in the map, so a friend that is not yet cached is
     * not added. The friend_id key is left untouched.
     */
    fun setFriend(friendInfo: FriendInfo) {
        getFriendMap()?.apply {
            if (this.containsKey(friendInfo.roomId)) {
                this[friendInfo.roomId] = friendInfo
            }

            if (friendInfo.cryptoRoomId != null) {
                if (this.containsKey(friendInfo.cryptoRoomId)) {
                    this[friendInfo.cryptoRoomId!!] = friendInfo
                }
            }
        }
    }

    fun sortByGroupMembersByManager(members: List<GroupMember>): ArrayList<GroupMember> {
        val result = ArrayList<GroupMember>()
        // Admins (adminType above 0) come first in their input order, then plain members sorted by
        // sortName. A member with a negative adminType matches neither filter and is left out.
        val list = members.filter { it.adminType > 0 }

        result.addAll(list)

        val groupResult = ArrayList<GroupMember>()
        val groups = members.filter { it.adminType == 0 }

        val sortedGroups = groups.sortedBy { it.sortName }

        groupResult.addAll(sortedGroups)

        result.addAll(groupResult)

        return result

    }


    fun sortByGroupMembers(members: List<GroupMember>): ArrayList<GroupMember> {

        val result = ArrayList<GroupMember>()


        members.sortedBy { it.sortName }.apply {

            result.addAll(this)

        }
        return result
    }

    /**
     * True as soon as at least one entry in contents matches under isMatch. An empty contents list
     * gives false.
     */
    fun filter(contents: ArrayList<String>, filter: String): Boolean {
        val list = ArrayList<String>()
        contents.forEach {
            if (isMatch(it, filter)) {
                list.add(it)
            }
        }
        return list.size > 0
    }

    fun getCryFriendList(): ArrayList<FriendInfo> {
        val findAll = DataSupport.where("openEndToEndEncrypt =? and delflag=? and blacklistFlag=?", "1", "false", "false").find(FriendInfo::class.java)
        return findAll as ArrayList<FriendInfo>
    }

    fun getCryFriendList(friendId: String?): ArrayList<FriendInfo> {
        if (friendId.isNullOrEmpty()) {
            return getCryFriendList()
        } else {
            // Same query as the no-argument overload, but with one friend_id excluded. A null or
            // empty friendId falls back to that overload.
            val findAll = DataSupport.where("openEndToEndEncrypt =? and delflag=? and blacklistFlag=? and friend_id !=?", "1", "false", "false", friendId).find(FriendInfo::class.java)
            return findAll as ArrayList<FriendInfo>
        }


    }

    fun saveFriendsData(it: FriendInfo) {
        // Saved rows get delFlag "false" so that the getFriendsFromDao queries, which filter on
        // delflag, return them.
        it.delFlag = "false"
        it.replaceSave()
        setFriendMap(it)
    }

    fun saveFriendsFromNet(list: List<FriendInfo>): List<FriendInfo> {
        // Clearing first means friends missing from the new list lose their map keys before the
        // list is indexed again.
        clearFriendMap()
        list.forEach {
            saveFriendsData(it)
        }
        return getFriendsFromDao()
    }

    fun saveFriendsFromNetWithOytOther(list: List<FriendInfo>, roomId: String): List<FriendInfo> {
        clearFriendMap()
        list.forEach {
            saveFriendsData(it)
        }
        return getFriendsFromDao(roomId)
    }

    fun getFriendsFromDao(): List<FriendInfo> {
        val findAll = DataSupport.where("delflag=? and blacklistFlag=?", "false", "false").find(FriendInfo::class.java)
        // The sorted result also replaces the friendInfoList cache, so later getFriendInfoList
        // calls skip the database.
        return sortByFriends(findAll).apply { friendInfoList = this }
    }

    fun getFriendsFromDao(roomId: String): List<FriendInfo> {
        // Besides the given room, the fixed room id "100011" is always excluded from this list.
        val findAll = DataSupport.where("delflag=? and blacklistFlag=? and roomId!=? and roomId!=?", "false", "false", roomId, "100011").find(FriendInfo::class.java)

        return sortByFriends(findAll).apply { friendInfoList = this }
    }

    fun setFriendInfoList(friendInfoList: ArrayList<FriendInfo>?) {
        DataHelper.friendInfoList = friendInfoList
    }

    fun getFriendInfoList(): ArrayList<FriendInfo>? {
        // An empty cached list counts as unset, so with no stored friends every call queries the
        // database again.
        if (friendInfoList.isNullOrEmpty()) {
            friendInfoList =
                DataSupport.where("delflag=? and blacklistFlag=?", "false", "false").find(FriendInfo::class.java) as ArrayList<FriendInfo>
        }
        return friendInfoList
    }

    fun setFriendMap() {
        // Adds every stored friend to the map without clearing it first, so entries for friends no
        // longer in the table remain.
        val friends = FriendInfoDao.getFriends()
        friends?.apply {
            this.forEach {
                setFriendMap(it)
            }
        }
    }

    fun setOrdinaryGroup(ordinaryGroup: ArrayList<GroupInfo>?) {
        DataHelper.ordinaryGroup = ordinaryGroup
    }

    fun getOrdinaryGroup(): ArrayList<GroupInfo>? {
        if (ordinaryGroup.isNullOrEmpty()) {
            // Loads only groups whose isEncryptGroup and status columns are both "0". The result
            // is cached until set again or found empty.
            ordinaryGroup = DataSupport.where("isEncryptGroup=? and status=?", "0", "0").find(GroupInfo::class.java) as ArrayList<GroupInfo>
        }
        return ordinaryGroup
    }

    fun setFriendMap(friendMap: HashMap<String, FriendInfo>?) {
        DataHelper.friendMap = friendMap
    }

    fun getFriendMap(): HashMap<String, FriendInfo>? {
        if (friendMap == null) {
            friendMap = HashMap()
        }
        return friendMap
    }

    /**
     * Extension used through an explicit HashMap receiver. It indexes by roomId and cryptoRoomId
     * but not friend_id, unlike the private FriendInfo overload.
     */
    fun HashMap<String, FriendInfo>.setFriendMap(it: FriendInfo) {
        this[it.roomId] = it
        if (it.cryptoRoomId != null) {
            this[it.cryptoRoomId!!] = it
        }
    }

    private fun setFriendMap(list: ArrayList<FriendInfo>?) {
        getFriendMap()?.apply {
            // Refills only when the map's entry count differs from the list size. Entries are only
            // added or overwritten, never removed.
            if (this.size != list?.size && list != null) {
                list.forEach {
                    this.setFriendMap(it)
                }

            }
        }
    }

    private fun clearFriendMap() {
        getFriendMap()?.apply {
            this.clear()
        }
    }

    private fun setFriendMap(info: FriendInfo) {
        getFriendMap()?.apply {
            // A friend is reachable by room id, by friend_id and, when present, by its encrypted
            // room id.
            this[info.roomId] = info

            this[info.friend_id] = info
            if (info.cryptoRoomId != null) {
                this[info.cryptoRoomId!!] = info
            }

        }
    }


    fun setGroupInfoList(groupInfoList: ArrayList<GroupInfo>?) {
        // The ArrayList argument selects the private setGroupMap overload, which rebuilds groupMap
        // keyed by roomId. A null list leaves the map as it is.
        DataHelper.groupInfoList = groupInfoList
        setGroupMap(groupInfoList)
    }

    fun getGroupInfoList(): ArrayList<GroupInfo>? {
        if (groupInfoList.isNullOrEmpty()) {
            groupInfoList =
                DataSupport.findAll(GroupInfo::class.java) as ArrayList<GroupInfo>
        }
        return groupInfoList
    }

    fun setGroupMap(groupMap: HashMap<String, GroupInfo>?) {
        DataHelper.groupMap = groupMap
    }

    fun getGroupMap(): HashMap<String, GroupInfo>? {
        if (groupMap == null) {
            groupMap = HashMap()
        }
        return groupMap
    }

    private fun setGroupMap(list: ArrayList<GroupInfo>?) {
        getGroupMap()?.apply {
            if (list != null) {
                // Cleared before filling, so the map mirrors exactly the given list.
                this.clear()
                list.forEach {
                    this@apply[it.roomId] = it
                }
            }
        }
    }


    fun setGroupMembers(groupMembers: List<GroupMember>?) {
        DataHelper.groupMembers = groupMembers
    }

    fun getGroupMembers(): List<GroupMember>? {
        // Returns only what setGroupMembers stored. Unlike the other getters it never loads from
        // the database.
        return groupMembers
    }


    fun getIncinerates(context: Context): ArrayList<PickerInfo> {
        val list = ArrayList<PickerInfo>()

        // Each entry pairs an index with a duration in seconds, and index 0 with value 0 is the
        // "closed" option. For example, index 5 carries 300, which is five minutes.
        list.add(PickerInfo(0, context.getString(R.string.closed), 0))
        list.add(PickerInfo(1, context.getString(R.string.five_seconds), 5))
        list.add(PickerInfo(2, context.getString(R.string.ten_seconds), 10))
        list.add(PickerInfo(3, context.getString(R.string.thirty_seconds), 30))
        list.add(PickerInfo(4, context.getString(R.string.one_minute), 60))
        list.add(PickerInfo(5, context.getString(R.string.five_minutes), 300))
        list.add(PickerInfo(6, context.getString(R.string.ten_minute), 600))
        list.add(PickerInfo(7, context.getString(R.string.thirty_minutes), 1800))
        list.add(PickerInfo(8, context.getString(R.string.one_hour), 3600))
        list.add(PickerInfo(9, context.getString(R.string.six_hour), 21600))
        list.add(PickerInfo(10, context.getString(R.string.twelve_hour), 43200))
        list.add(PickerInfo(11, context.getString(R.string.one_day), 86400))

        return list
    }

    fun getPickerInfo(value: Int, context: Context): PickerInfo? {
        // Builds the whole option list on every call and matches on the seconds value. 600 returns
        // index 6, while a value not in the list, such as 45, returns null.
        val pickerInfoList = getIncinerates(context)

        return pickerInfoList.firstOrNull { it.value == value }
    }

    fun getPickerInfo(pickerInfoList: ArrayList<PickerInfo>, value: Int): PickerInfo? {

        return pickerInfoList.firstOrNull { it.value == value }
    }

    fun isMatch(original: String, content: String): Boolean {
        // This is true whenever content occurs anywhere in original, and always true for an empty
        // content.
        return original.contains(content) || original.startsWith(content) || original.endsWith(content)
    }

    fun initGroups(list: ArrayList<GroupInfo>) {
        val allExistGroups: List<GroupInfo>? = GroupDao.getGroups()
        if (!allExistGroups.isNullOrEmpty()) {
            val deleteGroups = ArrayList<GroupInfo>()

            // A local group is marked for deletion when no group in the new list has its roomId.
            // With local A,B and new B,C, only A is deleted.
            allExistGroups.forEach { infoItem ->

                val isNotContains = list.none { it.roomId == infoItem.roomId }

                if (isNotContains) {
                    deleteGroups.add(infoItem)
                }
            }

            deleteGroups.forEach {

                // The group's conversation, messages and member rows are removed before the group
                // row itself.
                ConversationDao.deleteConversation(it.roomId)
                MessageDao.deleteChatMessage(it.roomId)
                GroupMemberDao.deleteMember(it.roomId)
                it.delete()

            }
            saveGroups(list)
            // The conversation update event is posted only when local groups existed before this
            // call.
            EventBusUtils.updateConversationAndCount()
        } else {
            saveGroups(list)
        }
    }

    fun initFriends(list: List<FriendInfo>) {
        doAsync {
            val friends = FriendInfoDao.getFriends()
            val deleteRoomIds = ArrayList<String>()
            if (!friends.isNullOrEmpty()) {
                val deleteFriends = arrayListOf<FriendInfo>()
                friends.forEach {
                    // isNotContains is true when the friend is still in the new list, so the check
                    // below collects only friends that are absent from it.
                    val isNotContains = !list.none { f -> f.roomId == it.roomId }
                    if (!isNotContains) {
                        deleteFriends.add(it)
                    }

                }
                deleteFriends.forEach {
                    // Friends with room id "100008" are deleted from the table like the others,
                    // but their rooms keep their conversations, call logs and messages.
                    if (it.roomId != "100008") {
                        deleteRoomIds.add(it.roomId)
                        if (it.cryptoRoomId != null) {
                            deleteRoomIds.add(it.cryptoRoomId!!)
                        }
                    }
                }
                ConversationDao.deleteConversationFromRoom(deleteRoomIds)
                CallLogDao.deleteFromRoom(deleteRoomIds)
                MessageDao.deleteChatMessages(deleteRoomIds)
                // Every friend row is dropped and the whole new list is saved again.
                // saveFriendsFromNet also clears and refills friendMap and replaces
                // friendInfoList.
                FriendInfoDao.deleteAll()
                saveFriendsFromNet(list)
                GenerateRecordUtils.init()
                EventBusUtils.updateConversationAndCount()
            } else {
                saveFriendsFromNet(list)
                GenerateRecordUtils.init()
            }

        }

    }

    fun saveGroups(list: ArrayList<GroupInfo>) {
        list.forEach {
            it.apply {
                // LitePal's saveOrUpdate with this condition updates the row that has the same
                // roomid, and inserts one only when none matches, so repeated syncs do not
                // duplicate groups.
                this.saveOrUpdate("roomid=?", it.roomId)

            }
        }
        // Also refills the group map from the list.
        setGroupInfoList(list)
    }

}
