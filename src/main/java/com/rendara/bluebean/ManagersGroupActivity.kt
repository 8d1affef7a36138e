/*
 * Shows a room's group managers in a five-column grid and lets the user open ManagersPlusActivity
 * to add or remove managers. loadData reads the managers from GroupMemberDao and appends action
 * tiles to the list, marked by operating 1 or -1. Tapping a tile builds a list of the real members
 * and starts ManagersPlusActivity. When that screen returns RESULT_OK, onActivityResult reloads
 * the grid and posts an updateMember event.
 */
package com.rendara.bluebean

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.model.MessageEvent
import helper.GroupMemberDao
import org.greenrobot.eventbus.EventBus

class ManagersGroupActivity : BaseToolbarActivity() {

    private val mAdapter by lazy { ManagerGroupAdapter() }

    companion object {
        private const val ROOM_ID = "roomId"
        const val REQUEST_CODE = 10003

        fun start(context: Activity, roomId: String) {
            val intent = Intent(context, ManagersGroupActivity::class.java)
            intent.putExtra(ROOM_ID, roomId)
            context.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_managers_group)
        setTitle(getString(R.string.group_managers))
        val roomId = intent.getStringExtra(ROOM_ID)
        // Only the action tiles react to clicks, and member cells are ignored. The roomId!! throws
        // if the activity was started without the roomId extra.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            when (mAdapter.data[position].operating) {
                1 -> {
                    plus(mAdapter, roomId!!)
                }
                -1 -> {
                    dec(mAdapter, roomId!!)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = GridLayoutManager(this@ManagersGroupActivity, 5)
            adapter = mAdapter
        }
        loadData()
    }

    fun plus(adapter: ManagerGroupAdapter, roomId: String) {
        val list = arrayListOf<GroupMember>()
        // The add and delete tiles are removed so that only the managers shown in the grid are
        // passed on.
        adapter.data.filter { it.operating != 1 && it.operating != -1 }.map { list.add(it) }
        ManagersPlusActivity.start(this, list, roomId)
    }

    fun dec(adapter: ManagerGroupAdapter, roomId: String) {
        val list = arrayListOf<GroupMember>()
        // Beyond removing the tiles, members whose adminType is 9 are also left out, so they are
        // never offered for removal.
        adapter.data.filter { it.operating != 1 && it.operating != -1 && it.adminType != 9 }.map { list.add(it) }
        ManagersPlusActivity.start(this, list, roomId, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any successful result reloads the list, whatever the request code.
        if (Activity.RESULT_OK == resultCode) {
            loadData()
            EventBus.getDefault().post(MessageEvent("GroupSettingActivity", "updateMember"))
        }
    }

    /**
     * Nothing is shown if the DAO returns null. Tiles are added to the list the DAO returned
     * before it replaces the adapter data.
     */
    private fun loadData() {
        val roomId = intent.getStringExtra(ROOM_ID)
        val groupManagers = GroupMemberDao.getGroupManagers(roomId)
        groupManagers?.let {
            // With no managers, only the add tile is shown.
            if (it.size < 1) {
                val groupMember = GroupMember()
                groupMember.operating = 1
                it.add(groupMember)
            } else if (it.size == 5) {
                val groupMember = GroupMember()
                groupMember.operating = -1
                it.add(groupMember)
            } else {
                val groupMember = GroupMember()
                groupMember.operating = 1
                it.add(groupMember)
                val groupMember1 = GroupMember()
                groupMember1.operating = -1
                it.add(groupMember1)
            }
            mAdapter.replaceData(it)
        }
    }
}
