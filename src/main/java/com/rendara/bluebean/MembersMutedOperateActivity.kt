/*
 * Lists a group's members so each one can be muted or unmuted, and filters the list through the
 * toolbar search. Members are loaded on a background thread and handed to the adapter on the UI
 * thread. When the adapter reports a change at a position, that member's current flag is sent to
 * GroupInterface together with the member's avatar, name and id. Success sends the chat notice and
 * saves the member. Failure flips the flag back and redraws that row.
 */
package com.rendara.bluebean

import adapter.MembersMutedAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.listener.OnUpdateCountListener
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.database.dao.GroupDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.ForbidSpeakModel
import helper.ChatHelper
import helper.GroupInterface
import helper.GroupMemberDao

class MembersMutedOperateActivity : BaseToolbarActivity() {

    companion object {
        private const val ROOM_ID = "roomId"

        fun start(context: Activity, roomId: String) {
            val intent = Intent(context, MembersMutedOperateActivity::class.java).apply {
                putExtra(ROOM_ID, roomId)
            }
            context.startActivityForResult(intent, 102)
        }
    }

    private var groupInfo: GroupInfo? = null
    /**
     * Holds the group-wide mute state, first taken from the stored GroupInfo and later set by
     * updateStatus.
     */
    private var toggle = false

    internal val mAdapter by lazy { MembersMutedAdapter() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_members_muted_operate)
        setTitle(getString(R.string.group_muting))
    }

    override fun initView() {
        super.initView()
        val roomId = intent.getStringExtra(ROOM_ID)
        groupInfo = GroupDao.getGroupInfo(roomId)
        toggle = groupInfo?.isForbidSpeakFlag ?: false
        val selfUserId = AppSharePre.getId()
        // roomId is forced non-null here, so a missing extra throws before the list is set up.
        val groupSelfMember = GroupMemberDao.getGroupSelfMember(roomId!!, selfUserId)
        mAdapter.setOnUpdateCountListener(object : OnUpdateCountListener {

            /**
             * 将成员的禁言状态提交到服务器，失败时恢复原状态
             */
            override fun onUpdateCount(position: Int) {
                val item = mAdapter.data[position] as GroupMember
                // The member's current flag is the state requested. Unlike the group-wide switch,
                // which passes 1 and a null member, this call passes 0 along with the member
                // details and user id.
                val model = ForbidSpeakModel(item.isForbidSpeakFlag, 0, ForbidSpeakModel.Member(item.avatar, item.showName, item.userId), groupSelfMember?.showName, roomId, item.userId)
                GroupInterface.postMemberMutes(model, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(t: Any) {
                        if (item.isForbidSpeakFlag)
                            ChatHelper.openUserForbidSpeak(model)
                        else
                            ChatHelper.closeUserForbidSpeak(model)

                        toast(getString(R.string.set_sucessfully))
                        // The member record is saved only after the server accepts the change.
                        item.replaceSave()
                    }

                    override fun onFailure(code: Int?, message: String?) {
                        super.onFailure(code, message)
                        toast(message ?: getString(R.string.set_failed))
                        // Puts the flag back as it was, so the row matches the server again.
                        item.isForbidSpeakFlag = !item.isForbidSpeakFlag
                        // The row is found again with indexOf instead of the callback position,
                        // since the data may have been replaced or filtered in the meantime.
                        // Header rows are added because adapter positions count them; for example,
                        // with one header, the item at index 3 is row 4.
                        mAdapter.notifyItemChanged(mAdapter.data.indexOf(item) + mAdapter.headerLayoutCount)
                    }
                })
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@MembersMutedOperateActivity)
            adapter = mAdapter
        }
        initData()
        initSearch()
    }

    /**
     * Sets isEnable on every member off the main thread, then posts the redraw to the RecyclerView
     * so it runs on the UI thread.
     */
    private fun updateStatus(enabled: Boolean) {
        toggle = enabled
        doAsync {
            mAdapter.data.forEach {
                it.isEnable = enabled
            }
            findViewById<RecyclerView>(R.id.recyclerView).post {
                mAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun initData() {
        doAsync {
            val roomId = intent.getStringExtra(ROOM_ID)
            // With no header rows the ordinary member list is loaded; otherwise the list comes
            // from getGroupMembersFromLord.
            val groupMembers = if (mAdapter.headerLayoutCount == 0) {
                GroupMemberDao.getGroupMembersOrdinary(roomId)
            } else {
                GroupMemberDao.getGroupMembersFromLord(roomId)
            }
            findViewById<RecyclerView>(R.id.recyclerView).post {
                // A null result leaves the adapter as it is. Otherwise the same list goes to both
                // setSuggestList and the shown data.
                groupMembers?.apply {
                    mAdapter.setSuggestList(this)
                    mAdapter.replaceData(this)
                }
            }
        }

    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchClosed() {

            }

            override fun onQueryTextSubmit(query: String?) {

            }

            override fun onSearchTextChange(newText: String?) {
                // The list is filtered on every text change. Submitting or closing the search does
                // nothing.
                mAdapter.filter.filter(newText)
            }
        })
    }
}
