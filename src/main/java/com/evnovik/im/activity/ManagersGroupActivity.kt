/*
 * Lists a room's group managers in a five-column grid, followed by add and remove control cells.
 * loadData reads the managers from the local database and appends sentinel GroupMember entries
 * whose operating field marks them as controls. ManagerItemClickListener sends taps on those cells
 * to plus or dec, which open ManagersPlusActivity with the real members. A RESULT_OK result
 * reloads the grid and notifies the group settings screen.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.model.MessageEvent
import org.greenrobot.eventbus.EventBus

/**
 * 高级管理员
 */
class ManagersGroupActivity : BaseToolbarActivity() {

    companion object {
        private const val ROOM_ID = "roomId"
        const val REQUEST_CODE = 10003
        fun start(context: Activity, roomId: String) {
            val intent = Intent(context, ManagersGroupActivity::class.java)
            intent.putExtra(ROOM_ID, roomId)
            context.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    /**
     * ManagerAdapterFactory builds this on first access, which happens in onCreate when the
     * listener is wired.
     */
    private val mAdapter: ManagerGroupAdapter by lazy(ManagerAdapterFactory)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_managers_group)
        title = getString(R.string.group_managers)
        val roomId = intent.getStringExtra(ROOM_ID)
        mAdapter.onItemClickListener = ManagerItemClickListener(mAdapter, this, roomId)
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(this@ManagersGroupActivity, 5)
            adapter = mAdapter
        }
        loadData()
    }

    private fun loadData() {
        val roomId = intent.getStringExtra(ROOM_ID)
        val list = GroupMemberDao.getGroupManagers(roomId)
        list?.let {
            // An empty list gets only the add cell, and exactly five managers get only the remove
            // cell. Any other count gets both; for example, 3 managers plus 2 cells gives 5 cells.
            if (list.size < 1) {
                list.add(GroupMember().apply {
                    operating = 1
                })
            } else if (list.size == 5) {
                list.add(GroupMember().apply {
                    operating = -1
                })
            } else {
                list.add(GroupMember().apply {
                    operating = 1
                })
                list.add(GroupMember().apply {
                    operating = -1
                })
            }
            // A null result from the DAO leaves the adapter's current data unchanged.
            mAdapter.replaceData(list)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code counts, so every RESULT_OK result reloads the managers.
        if (RESULT_OK == resultCode) {
            loadData()
            EventBus.getDefault().post(MessageEvent("GroupSettingActivity", "updateMember"))
        }
    }


    fun plus(adapter: ManagerGroupAdapter, roomId: String?) {
        val list = arrayListOf<GroupMember>()
        adapter.data.filter {
            it.operating != 1 && it.operating != -1
        }.forEach {
            list.add(it)
        }
        ManagersPlusActivity.start(this, list, roomId)
    }

    fun dec(adapter: ManagerGroupAdapter, roomId: String?) {
        val list = arrayListOf<GroupMember>()
        adapter.data.filter {
            // Unlike plus, this also filters out members whose adminType is 9 before the list is
            // passed on with false.
            it.operating != 1 && it.operating != -1 && it.adminType != 9
        }.forEach {
            list.add(it)
        }
        ManagersPlusActivity.start(this, list, roomId, false)
    }
}
