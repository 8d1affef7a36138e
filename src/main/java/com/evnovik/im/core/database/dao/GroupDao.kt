/*
 * Gives the rest of the app read, delete and update access to the locally stored GroupInfo rows
 * through LitePal's static DataSupport queries. Most reads keep only rows with status 0 and then
 * split them by the isEncryptGroup column, where 0 selects plain groups and 1 selects encrypted
 * ones. Each of these filters is offered as a blocking call, and some also as an async executor.
 * The object holds no state, so every call runs a fresh database query and calls can come in any
 * order.
 */
package com.evnovik.im.core.database.dao

import com.evnovik.im.core.database.GroupInfo
import org.litepal.crud.DataSupport
import org.litepal.crud.async.FindMultiExecutor

object GroupDao {

    /**
     * Returns every row with no status or encryption filter, unlike the other list queries here.
     */
    fun getGroups(): List<GroupInfo> {
        return DataSupport.findAll(GroupInfo::class.java)
    }

    /**
     * Uses the same filter as getGroupInfos, but the query runs in the background. The caller
     * attaches a listener to the returned executor to receive the rows.
     */
    fun getGroupsAsync(): FindMultiExecutor {
        return DataSupport.where("isEncryptGroup=? and status=?","0","0")
            .findAsync(GroupInfo::class.java)
    }

    fun getGroupsAllAsync(): FindMultiExecutor {
        return DataSupport.where("status=?","0")
            .findAsync(GroupInfo::class.java)
    }

    fun getGroupsCryptoAsync(): FindMultiExecutor {
        return DataSupport.where("isEncryptGroup=? and status=?","1","0")
            .findAsync(GroupInfo::class.java)
    }

    fun getGroupsAll(): ArrayList<GroupInfo> {
        return DataSupport.where("status=?","0")
            .find(GroupInfo::class.java) as ArrayList<GroupInfo>
    }

    fun getGroupsCrypto(): ArrayList<GroupInfo> {
        return DataSupport.where("isEncryptGroup=? and status=?","1","0")
            .find(GroupInfo::class.java) as ArrayList<GroupInfo>
    }

    fun getGroupInfos(): ArrayList<GroupInfo> {
        return DataSupport.where("isEncryptGroup=? and status=?","0","0")
            .find(GroupInfo::class.java) as ArrayList<GroupInfo>
    }

    /**
     * Removes every row with this roomId, so duplicate rows go together. If nothing matches,
     * nothing is deleted.
     */
    fun delete(roomId:String) {
        DataSupport.deleteAll(GroupInfo::class.java,"roomId=?",roomId)
    }

    /**
     * Returns the first matching row, or null when none exists.
     */
    fun getGroupInfo(roomId: String?): GroupInfo? {
        return DataSupport.where("roomId=?",roomId)
            .findFirst(GroupInfo::class.java)
    }

    private fun getGroupsFromForward(): ArrayList<GroupInfo>{
        return DataSupport.where("isEncryptGroup=? and status=?","0","0")
            .find(GroupInfo::class.java) as ArrayList<GroupInfo>
    }

    private fun getGroupsCryptoFromForward(): ArrayList<GroupInfo>{
        return DataSupport.where("isEncryptGroup=? and status=?","1","0")
            .find(GroupInfo::class.java) as ArrayList<GroupInfo>
    }

    private fun getGroupsAllFromForward(): ArrayList<GroupInfo>{
        return DataSupport.where("status=?","0")
            .find(GroupInfo::class.java) as ArrayList<GroupInfo>
    }

    // With filter set, only groups whose encryption flag matches `group` are returned; otherwise all active groups.
    fun getForwardGroups(group: Boolean, filter: Boolean): ArrayList<GroupInfo>{

        // Example: group = true and filter = true select isEncryptGroup 1 with status 0. When
        // filter = false, the group argument is ignored.
        return if (filter){
            if (group){
                this.getGroupsCryptoFromForward()
            }else{
                this.getGroupsFromForward()
            }
        }else{
            this.getGroupsAllFromForward()
        }
    }

    fun updateGroupSilenced(roomId: String, silenced: Boolean) {
        // If no row has this roomId, the update is skipped without error.
        val group = DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)
        group?.let {
            it.forbidSpeakFlag = silenced
            it.replaceSave()
        }
    }
}
