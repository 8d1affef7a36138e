/*
 * Wraps LitePal queries over stored chat messages and favorite records, so callers get lists or
 * single rows without writing SQL. Most message reads filter on isDelete equal to 0, because
 * deleteChatMessage only sets that flag, while clearMessage removes rows outright. Favorite lists
 * are ordered newest first by favoriteTimestamp, and favorites can be replaced wholesale, removed
 * by id, or re-timestamped. Every value goes into a placeholder argument as a string, so numeric
 * ids and timestamps are converted with toString first.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.model.MessageType
import org.litepal.crud.DataSupport
import java.util.Calendar

object MessageDao {
    //根据消息ID获取消息实体
    fun getMessage(messageId:String):ChatMessage?{
        return  DataSupport.where("messageId=?",messageId).findFirst(ChatMessage::class.java)
    }

    //根据房间号获取房间最后一条消息内容
    fun getLastMessage(roomId:String):ChatMessage?{
        // Rows with isDelete set are skipped, so a room whose messages were all soft-deleted gives
        // null.
        return DataSupport.where("isDelete=? and roomId=?",0.toString(),roomId).order("timestamp desc").findFirst(ChatMessage::class.java)
    }

    fun getMessageList(roomId: String):List<ChatMessage>{
        // Unlike most reads here, this includes soft-deleted rows and applies no ordering.
        return DataSupport.where("roomId=?",roomId).find(ChatMessage::class.java)
    }

    fun getWidthMessage(messageId: String,backId:String): ChatMessage? {
        // Matches on either id, so a row is found by its messageId or by its backId; when several
        // rows match, the first one returned is used.
        return  DataSupport.where("messageId=? or backId=?",messageId,backId).findFirst(ChatMessage::class.java)
    }
    //历史消息相关
    //根据房间号获取第一条消息内容
    fun getFirstMessageFromHistory(roomId: String):ChatMessage?{
        return DataSupport.where("roomId=? and isDelete=?",roomId,0.toString()).order("timestamp asc").findFirst(ChatMessage::class.java)
    }
    //获取历史消息列表
    fun getMessageFromHistory(roomId: String):List<ChatMessage>{
        // Only the timestamp column is selected, so the returned objects have no other loaded
        // fields.
        return DataSupport.select("timestamp").where("roomId=? and isDelete=?",roomId,0.toString()).find(ChatMessage::class.java)
    }
    //获取搜索消息列表
    fun getMessagesFromSearch(roomId: String, searchMessage: ChatMessage): List<ChatMessage> {
        // Worked example: a search hit at 15:30 is reset to 00:00:00.000 of that day, using the
        // device's default time zone.
        val minTime= Calendar.getInstance().run {
            timeInMillis=searchMessage.timestamp
            set(Calendar.HOUR_OF_DAY,0)
            set(Calendar.MINUTE,0)
            set(Calendar.SECOND,0)
            set(Calendar.MILLISECOND,0)
            this
        }.timeInMillis

        // 当天结束时间：起始时间加一天再减一毫秒
        val maxTime= 86400000 + minTime - 1L
        // between includes both ends, so the range covers 00:00:00.000 through 23:59:59.999 of the
        // hit's day.
        return DataSupport.where("roomId=? and isDelete=? and (timestamp between ? and ?)",roomId,0.toString(),minTime.toString(),maxTime.toString()).find(ChatMessage::class.java)
    }
    //获取所有有关通话类型的消息
    fun getRtcAllMessage(day: String): List<ChatMessage> {
        // day is compared to timestamp as given, so it must use the same units as the stored
        // timestamps; rows with rtcDelFlag set are left out.
        return DataSupport.where("isDelete = 0 and rtcDelFlag = 0 and (type = ? or type = ?) and timestamp >= ?",
            "rtc_video", "rtc_audio", day)
            .find(ChatMessage::class.java)
    }

    //获取所有含有 资源文件 的消息
    fun getFileAllMessage(): List<ChatMessage> {
        return DataSupport.where(
            "isDelete=? and (type = ? or type = ? or type = ? or type = ? or type = ?)",
            "0", "image", "file", "video", "audio", "location")
            .find(ChatMessage::class.java)
    }

    //获取未读通话记录数量
    fun getMissRtcMessage(id: String, day: String): Int {
        // Counts rows since the given time whose sender is not the given id and whose rtcRead is
        // still 1.
        return DataSupport.select("rtcRead")
            .where("timestamp >= ? and sender != ? and rtcRead = ?", day, id, "1")
            .count(ChatMessage::class.java)
    }

    fun updateRtcReadMessage() {
        // Changes every row with rtcRead 1 to 0 across all rooms and times, so getMissRtcMessage
        // returns 0 until rows with 1 are stored again.
        ChatMessage().apply {
            rtcRead = "0"
        }.updateAll("rtcRead=?", "1")
    }


    fun clearMessage(roomId: String) {
        // Removes the rows permanently, unlike deleteChatMessage, which only sets isDelete.
        DataSupport.deleteAll(ChatMessage::class.java, "roomId=?", roomId)
    }

    fun getHistoryMessage(roomId: String?, minTimeStamp: Long, maxTimeStamp: Long): List<ChatMessage> {
        // Both bounds are inclusive, and the newest message comes first.
        return DataSupport.where(
            "roomId=? and isDelete=? and (timestamp between ? and ?)", roomId, "0",
            minTimeStamp.toString(), maxTimeStamp.toString()
        ).order("timestamp desc")
            .find(ChatMessage::class.java)
    }

    fun getHistoryMessageFromChat(roomId: String?, maxTimeStamp: Long): List<ChatMessage> {
        // Returns every non-deleted message at or after maxTimeStamp, newest first, with no row
        // limit.
        return DataSupport.where("roomId=? and isDelete=? and timestamp >=?", roomId, "0", maxTimeStamp.toString())
            .order("timestamp desc")
            .find(ChatMessage::class.java)
    }

    fun getHistoryMessageFromChatLimit(roomId: String?, maxTimeStamp: Long): List<ChatMessage> {
        // One page of at most 20 messages strictly older than maxTimeStamp, newest first; passing
        // the oldest timestamp of the current page fetches the next older page without repeating
        // it.
        return DataSupport.where("roomId=? and isDelete=? and timestamp <?", roomId, "0", maxTimeStamp.toString())
            .order("timestamp desc")
            .limit(20)
            .find(ChatMessage::class.java)
    }

    //获取待下载的消息列表
    fun getMessageListForUnDownload(): List<ChatMessage> {
        // Soft-deleted rows are left out, along with rows whose isCryptoMessage is 1.
        return DataSupport.where("downloadState=? and isCryptoMessage != ? and isDelete=?", "3", "1", "0").find(ChatMessage::class.java)
    }

    //获取回复消息的原消息
    fun getFirstMessage(backId: String):ChatMessage? {
        return DataSupport.where("backId=?", backId).findFirst(ChatMessage::class.java)
    }

    fun getGroupMember(userId: String, roomId: String): GroupMember? {
        return DataSupport.where("userId=? and roomId=?", userId, roomId).findFirst(GroupMember::class.java)
    }

    //收藏
    fun filterFavorite(type: String, newText: String): List<FavoriteRecord> {
        // Wrapping the text in % turns each like into a substring match; a % or _ in the typed
        // text also acts as a wildcard.
        val queryKey = "%$newText%"
        // Each branch limits the type and searches only the columns that suit it; an unknown type
        // searches all five text columns across every type.
        return when {

            type == MessageType.TEXT.type -> DataSupport.where(
                "type = ? and (userName like ? or content like ? or groupName like ?)",
                MessageType.TEXT.type, queryKey, queryKey, queryKey
            ).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            type == MessageType.AUDIO.type -> DataSupport.where(
                "type = ? and (userName like ? or groupName like ?)",
                MessageType.AUDIO.type, queryKey, queryKey
            ).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            type == MessageType.FILE.type -> DataSupport.where(
                "type = ? and (userName like ? or groupName like ? or fileName like ?)",
                MessageType.FILE.type, queryKey, queryKey, queryKey
            ).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            // Image and video share one filter, so asking for either type returns favorites of
            // both.
            type == MessageType.VIDEO.type || type == MessageType.IMAGE.type -> DataSupport.where(
                "(type = ? or type = ?) and (userName like ? or groupName like ?)",
                MessageType.IMAGE.type, MessageType.VIDEO.type, queryKey, queryKey
            ).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            type == MessageType.LOCATION.type -> DataSupport.where(
                "type = ? and (userName like ? or groupName like ? or locationInfo like ?)",
                MessageType.LOCATION.type, queryKey, queryKey, queryKey
            ).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            else -> DataSupport.where(
                "userName like ? or content like ? or groupName like ? or locationInfo like ? or fileName like ?",
                queryKey, queryKey, queryKey, queryKey, queryKey
            ).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
        }
    }

    fun getFavoriteTypes(type: String): List<FavoriteRecord> {
        // Uses the same type grouping as filterFavorite without the text search; an unknown type
        // returns every favorite.
        return when (type) {
            MessageType.TEXT.type -> DataSupport.where("type = ?", MessageType.TEXT.type).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            MessageType.AUDIO.type -> DataSupport.where("type = ?", MessageType.AUDIO.type).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            MessageType.FILE.type -> DataSupport.where("type = ?", MessageType.FILE.type).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            MessageType.VIDEO.type, MessageType.IMAGE.type -> DataSupport.where("type = ? or type = ?",
                MessageType.IMAGE.type, MessageType.VIDEO.type).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            MessageType.LOCATION.type -> DataSupport.where("type = ?", MessageType.LOCATION.type).order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
            else -> DataSupport.order("favoriteTimestamp desc").find(FavoriteRecord::class.java)

        }
    }

    fun getFavorite(messageId: String): FavoriteRecord? {
        return DataSupport.where("messageId=?", messageId).findFirst(FavoriteRecord::class.java)
    }

    fun replaceFavorites(list: List<FavoriteRecord>) {
        // The table is cleared first, so an empty list leaves no favorites and saveAll is skipped.
        DataSupport.deleteAll(FavoriteRecord::class.java)
        if (list.isNotEmpty())DataSupport.saveAll(list)
    }

    fun getFavorites(): List<FavoriteRecord> {
        return DataSupport.order("favoriteTimestamp desc").find(FavoriteRecord::class.java)
    }

    fun removeFavorite(favoriteId: Long) {
        DataSupport.deleteAll(FavoriteRecord::class.java, "favoriteId = ?", favoriteId.toString())
    }

    fun getFavoriteCount(): Int {
        return DataSupport.count(FavoriteRecord::class.java)
    }

    fun getFavorite(favoriteId: Long): FavoriteRecord? {
        return DataSupport.where("favoriteId = ?", favoriteId.toString())
            .findFirst(FavoriteRecord::class.java)
    }
    fun deleteChatMessage(roomId: String?){
        ChatMessage().apply {
            // Only isDelete is set on the template, so updateAll writes that column to every row
            // of the room and leaves the rows in place.
            isDelete=1.toString()
        }.updateAll("roomId=?",roomId)
    }
    fun deleteChatMessages(roomIds:ArrayList<String>){
        // Each room is updated by its own statement.
        roomIds.forEach {
            deleteChatMessage(it)
        }
    }
    fun updateFavoriteTime(favoriteId: Long){
        getFavorite(favoriteId)?.let {
            // Setting the time to now moves the favorite to the top of the newest-first lists;
            // nothing happens when no row has that favoriteId.
            it.favoriteTimestamp=System.currentTimeMillis()
            it.replaceSave()
        }
    }
}
