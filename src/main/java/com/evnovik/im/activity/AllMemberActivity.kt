/*
 * Shows a room's group members in a five-column grid. The members are loaded from the local
 * database on a background thread and handed to the adapter through a Handler on the main looper.
 * initView reads the room id and encryption flag from the intent, then applies the room's invite
 * rules from the stored GroupInfo. Applying those rules is the first use of the lazy adapter, so
 * the flag must already be read by then. The member list reloads when certain child screens
 * return.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.AllGroupMemberAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.model.UserInfo
import org.litepal.crud.DataSupport

class AllMemberActivity : BaseToolbarActivity() {

    /**
     * Set from the stored GroupInfo in setGroupInfo.
     */
    private var ownerId: String? = null

    private var roomId: String? = null
    private var isEncrypt: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_member)

    }

    private var userInfo: UserInfo? = null
    /**
     * Tied to the main looper so its messages update the dialog and adapter on the UI thread. A
     * what of 0 means loading has started. Any other value carries the member list in obj.
     */
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                showLoadingDialog(getString(R.string.loadding))
            } else {
                dismissLoadingDialog()
                // The list comes from GroupMemberDao on the background thread in
                // getMemberListFromDatabase.
                val data = msg.obj as List<GroupMember>

                groupMemberAdapter.setDatas(data)

            }

        }
    }

    companion object {
        const val ENCRYPT_KEY = "encrypt"
        const val ROOM_ID_KEY = "roomId"
    }

    /**
     * Created on first access, which also sets up the RecyclerView and reads roomId, userInfo and
     * the isOwner extra. isEncrypt is captured at that moment, so it must be set before the first
     * access.
     */
    private val groupMemberAdapter by lazy {
        val layoutManager = GridLayoutManager(this@AllMemberActivity, 5)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        roomId = intent.getStringExtra(ROOM_ID_KEY)
        userInfo = AppSharePre.getPersonalInfo()
        val isOwner = intent.getBooleanExtra("isOwner", false)
        AllGroupMemberAdapter(this, roomId,  isOwner,isEncrypt).apply {
            findViewById<RecyclerView>(R.id.recyclerView).adapter = this
        }
    }

    override fun initView() {
        title = getString(R.string.group_member)
        
        val searchIcon = getSearchIcon()
        searchIcon!!.alpha = 1f
        setSearchIconVisibility(true)
        roomId = intent.getStringExtra(ROOM_ID_KEY)
        // Set here before setGroupInfo touches groupMemberAdapter, so the adapter is built with
        // the intent's value rather than false.
        isEncrypt = intent.getBooleanExtra(ENCRYPT_KEY, false)
        
        searchIcon.setOnClickListener {
            GroupSheetMemberActivity.start(this@AllMemberActivity)
        }
        // If no GroupInfo exists for the room, the invite rules are not applied and the adapter is
        // first created by the loaded member list.
        DataSupport.where("roomId=?", roomId).findFirst(GroupInfo::class.java)?.let { setGroupInfo(it) }
        getMemberListFromDatabase()



    }

    private fun getMemberListFromDatabase() {
        doAsync {
            handler.let {
                // Sent before the query, so the loading dialog is queued ahead of the result
                // message on the same looper.
                it.sendEmptyMessage(0)
                // A null roomId becomes an empty string for the query.
                val data = GroupMemberDao.getGroupMembers(roomId ?: "")
                val message: Message = it.obtainMessage()
                message.what = 1
                message.obj = data
                it.sendMessage(message)
                
            }

        }
    }

    private fun setGroupInfo(gData: GroupInfo) {
        ownerId = gData.owner
        userInfo = AppSharePre.getPersonalInfo()

        val isOwner = gData.owner == userInfo?.id
        if (isOwner) {
            groupMemberAdapter.setInvite(invite = true, isOwner = true)
        } else {
            // For non-owners, invite is the inverse of the switch. For example, "true" gives
            // invite false, while null or any other value gives invite true.
            groupMemberAdapter.setInvite(!(gData.isInviteSwitch?.toBoolean() ?: false), false)

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads members only for request codes 1 or 3 with result code 1. Every other result
        // leaves the list unchanged.
        if (requestCode == 1 && resultCode == 1) {
            getMemberListFromDatabase()
        } else if (requestCode == 3 && resultCode == 1) {
            getMemberListFromDatabase()
        }
    }

}
