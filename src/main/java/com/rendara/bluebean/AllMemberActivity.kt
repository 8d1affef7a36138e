/*
 * Shows the members of one group room in a five-column grid. initView reads the room id and
 * encryption flag from the intent, uses the stored GroupInfo to set invite permissions, then loads
 * members off the main thread. The adapter is built lazily, so values it captures must be set
 * before its first use. Returning from request 1 or 3 with result 1 reloads the list.
 */
package com.rendara.bluebean

import adapter.AllGroupMemberAdapter
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.model.UserInfo
import helper.DataHelper
import helper.GroupMemberDao
import org.litepal.crud.DataSupport

class AllMemberActivity : BaseToolbarActivity() {

    companion object {
        const val ROOM_ID_KEY = "roomId"
        const val ENCRYPT_KEY = "encrypt"
    }

    private var ownerId: String? = null
    private var userInfo: UserInfo? = null
    private var roomId: String? = null
    private var isEncrypt: Boolean = false

    /**
     * Runs once, on first access; isEncrypt is copied into the adapter at that moment, so later
     * changes to the field never reach it.
     */
    private val groupMemberAdapter: AllGroupMemberAdapter by lazy {

        val horizontalLayoutManager = GridLayoutManager(this, 5)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = horizontalLayoutManager

        roomId = intent.getStringExtra(ROOM_ID_KEY)

        userInfo = AppSharePre.getPersonalInfo()

        val isOwner = intent.getBooleanExtra("isOwner", false)

        val adapter = AllGroupMemberAdapter(this, roomId, isOwner, isEncrypt)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_member)
    }

    override fun initView() {
        setTitle(getString(R.string.group_member))

        roomId = intent.getStringExtra(ROOM_ID_KEY)

        // If no row exists for this room, setGroupInfo is skipped and setInvite is never called.
        val groupInfo = DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)

        // Must be read before the adapter is created in setGroupInfo
        isEncrypt = intent.getBooleanExtra(ENCRYPT_KEY, false)
        userInfo = AppSharePre.getPersonalInfo()

        groupInfo?.let { setGroupInfo(it) }

        getMemberListFromDatabase()
    }

    private fun setGroupInfo(groupInfo: GroupInfo) {
        ownerId = groupInfo.owner
        if (groupInfo.owner == userInfo?.id) {
            groupMemberAdapter.setInvite(true, true)
        } else {
            // For non-owners the first argument inverts the stored string: "true" gives false,
            // while "false", other text or null gives true.
            groupMemberAdapter.setInvite(groupInfo.isInviteSwitch?.let { !it.toBoolean() } ?: true, false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == 1) {
            getMemberListFromDatabase()
        } else if (requestCode == 3 && resultCode == 1) {
            getMemberListFromDatabase()
        }
    }


    private fun getMemberListFromDatabase() {
        doAsync {

            // A null roomId is queried as an empty string, and a null result leaves the shown list
            // unchanged.
            val groupMembers: List<GroupMember>? = GroupMemberDao.getGroupMembers(roomId
                    ?: "")

            if (groupMembers != null) {
                runOnUiThread { groupMemberAdapter.setDatas(DataHelper.sortByGroupMembersByManager(groupMembers)) }
            }
        }
    }
}
