/*
 * Loads a room's group members, leaving out the signed-in user and deleted rows, through LitePal's
 * asynchronous find, then hands the resulting list to the inherited postValue once the query
 * finishes.
 */
package com.evnovik.im.viewmodel

import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.GroupMember
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class TransferGroupViewModel : DataViewModel<List<GroupMember>>() {
    fun getGroupMembers(roomId: String) {
        val userInfo = AppSharePre.getPersonalInfo()
        DataSupport.where("roomId=? and userId!=? and delFlag=?", roomId, userInfo.id, "false")
            .findAsync(GroupMember::class.java).listen(object : FindMultiCallback {
                override fun <T : Any?> onFinish(t: MutableList<T>?) {
                    postValue(t as List<GroupMember>)
                }
            })
    }
}
