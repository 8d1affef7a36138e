/*
 * Shows a group's members and lets the user mute or unmute each one, sending every change to the
 * server. initView loads the group and the user's own member record, then wires the adapter's
 * update listener. That listener builds a ForbidSpeakModel and posts it; success notifies
 * ChatHelper and saves the member, and failure flips the flag back. The member list is read on a
 * background thread and applied on the UI thread, and search text drives the adapter's filter.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.MembersMutedAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.OnUpdateCountListener
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ForbidSpeakModel
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.kxt.formatShowName

class MembersMutedOperateActivity : BaseToolbarActivity() {
    companion object {
        private const val ROOM_ID = "roomId"

        /**
         * Launches with request code 102 so the caller receives the result; a null roomId is
         * passed on as the extra unchanged.
         */
        fun start(context: Activity, roomId: String?) {
            Intent(context, MembersMutedOperateActivity::class.java).run {
                putExtra(ROOM_ID, roomId)
                context.startActivityForResult(this, 102)
            }
        }
    }

    private val mAdapter: MembersMutedAdapter by lazy { MembersMutedAdapter() }
    private var groupInfo: GroupInfo? = null

    /**
     * Holds the group-wide forbid-speak flag read in initView, or false when no GroupInfo is found
     * for the room.
     */
    private var toggle = false

    private fun initData() {
        doAsync {
            val roomId = intent.getStringExtra(ROOM_ID)
            // With no header, ordinary members are loaded; once the adapter has any header,
            // getGroupMembersFromLord is used instead.
            val list = if (mAdapter.headerLayoutCount == 0) {
                GroupMemberDao.getGroupMembersOrdinary(roomId)
            } else {
                GroupMemberDao.getGroupMembersFromLord(roomId)
            }

            // doAsync runs the database read off the main thread, so the adapter is updated inside
            // a post to the RecyclerView; a null list leaves the current rows untouched.
            findViewById<RecyclerView>(R.id.recyclerView).post {
                if (list != null) {
                    mAdapter.suggestList = list
                    mAdapter.replaceData(list)
                }
            }
        }
    }

    private fun initSearch() {
        searchIconOpen()
        getSearchToolbar()?.run {
            setListener(object : SearchToolbar.SearchListener {
                override fun onSearchClosed() {
                }

                override fun onQueryTextSubmit(query: String?) {
                }

                override fun onSearchTextChange(newText: String?) {
                    // Every text change refilters; submit and close do nothing.
                    mAdapter.filter.filter(newText)
                }
            })
        }
    }

    override fun initView() {
        super.initView()
        val roomId = intent.getStringExtra(ROOM_ID)
        groupInfo = GroupDao.getGroupInfo(roomId)
        toggle = groupInfo?.isForbidSpeakFlag ?: false

        val selfId = AppSharePre.getId()
        val mSelfGroupMember = GroupMemberDao.getGroupSelfMember(roomId, selfId)
        mAdapter.run {
            // The listener gets an index into data without the header offset, unlike the adapter
            // position used in onFailure.
            setOnUpdateCountListener(OnUpdateCountListener {
                val member = data[it]
                // The sender name is null when the user's own member record is not found in this
                // room.
                val senderInfo = mSelfGroupMember?.let { m ->
                    m.showName?.formatShowName(m.userId)
                }
                val recipientInfo = member?.showName?.formatShowName(member.userId)
                // The member's flag is sent as the requested new state; onFailure flips it back,
                // so it already holds the toggled value here.
                val forbid = ForbidSpeakModel(
                    member.isForbidSpeakFlag,
                    0,
                    ForbidSpeakModel.Member(
                        member.avatar,
                        recipientInfo,
                        member.userId
                    ),
                    senderInfo,
                    roomId, member.userId
                )
                GroupInterface.postMemberMutes(
                    forbid,
                    object : BaseRequestCallback<Any>() {
                        override fun onSuccess(t: Any) {
                            if (member.isForbidSpeakFlag) {
                                ChatHelper.openUserForbidSpeak(forbid)
                            } else {
                                ChatHelper.closeUserForbidSpeak(forbid)
                            }
                            toast(this@MembersMutedOperateActivity.getString(R.string.set_sucessfully))
                            // The member is persisted only on success, so a rejected change never
                            // reaches local storage.
                            member.replaceSave()
                        }

                        override fun onFailure(code: Int?, message: String?) {
                            super.onFailure(code, message)
                            toast(message ?: this@MembersMutedOperateActivity.getString(R.string.set_failed))
                            // Revert the toggle since the server rejected the change
                            member.isForbidSpeakFlag = !member.isForbidSpeakFlag
                            // indexOf plus headerLayoutCount turns a data index into an adapter
                            // position: for example, data index 3 with one header refreshes row 4.
                            notifyItemChanged(data.indexOf(member) + headerLayoutCount)
                        }
                    })
            })
        }

        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@MembersMutedOperateActivity)
            adapter = mAdapter
        }

        initData()
        initSearch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the RecyclerView can be found by id.
        setContentView(R.layout.activity_members_muted_operate)
        setTitle(getString(R.string.group_muting))
    }
}
