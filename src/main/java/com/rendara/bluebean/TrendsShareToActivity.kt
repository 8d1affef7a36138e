/*
 * Lets the user pick who can see a trend post from five options, held at the fixed indices 0–4 of
 * the adapter list. Options 3 and 4 expand so friends or groups can be chosen through
 * TrendsChooseShareToActivity. dealData turns the chosen groups and friends into a de-duplicated
 * lastList of FriendInfo, resolving group members through LitePal GroupMember rows and
 * DataHelper.friendMap. currentClikIndex, the two selection lists, lastList and the adapter's
 * select and expand maps and name strings are shared by the click listeners, onActivityResult and
 * dealData. The complete button returns all of them to the caller.
 */
package com.rendara.bluebean

import adapter.trends.SelectActionAdapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import base.BaseToolbarActivity

import com.chad.library.adapter.base.BaseQuickAdapter
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.model.MyMemberBean

import helper.DataHelper

import java.io.Serializable

import org.litepal.crud.DataSupport

class TrendsShareToActivity : BaseToolbarActivity() {
    private val mAdapter: SelectActionAdapter by lazy {
        SelectActionAdapter()
    }
    /**
     * Index of the selected option in the adapter list; 3 and 4 are the options that need chosen
     * people.
     */
    private var currentClikIndex = 0
    private var selectGroupList: MutableList<MyMemberBean> = mutableListOf()
    private var selectFriendList: MutableList<MyMemberBean> = mutableListOf()
    /**
     * Rebuilt from scratch by dealData and cleared when another option is chosen.
     */
    private val lastList: MutableList<FriendInfo> = mutableListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trends_share_to)
        setTitle(getString(R.string.share_to_title))
    }

    override fun initView() {
        super.initView()
        // These lists arrive from start(), which puts them as Serializable extras.
        selectGroupList = intent.getSerializableExtra("selectGroupList") as MutableList<MyMemberBean>
        selectFriendList = intent.getSerializableExtra("selectFriendList") as MutableList<MyMemberBean>
        currentClikIndex = intent.getIntExtra("permissionType", 0)
        setRightButtonText(getString(R.string.complete))
        setRightButtonClickEnable(true)
        getTextRightView()?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // "share to" and "don't share" need at least one chosen person
                if ((currentClikIndex == 3 || currentClikIndex == 4) && lastList.size == 0) {
                    ToastUtils.getInstance().shortToast("请选人")

                } else {
                    // The option index is returned under the key "permissonType", together with
                    // the resolved people and the raw friend and group selections.
                    setResult(Activity.RESULT_OK, Intent().putExtra("permissonType", currentClikIndex)
                            .putExtra("lastList", lastList as Serializable)
                            .putExtra("selectFriendList", selectFriendList as Serializable)
                            .putExtra("selectGroupList", selectGroupList as Serializable)
                    )
                    finish()
                }
            }
        })

        val publicToAll = getString(R.string.public_to_all)
        val friendCan = getString(R.string.friend_can_see)
        val onlyself = getString(R.string.only_self)
        val shareTo = getString(R.string.share_to_who)
        val dontshare = getString(R.string.dont_share)
        // The list order fixes the indices: 0 public, 1 friends, 2 only self, 3 share to, 4 don't
        // share, matching the checks for 3 and 4.
        val list = listOf(publicToAll, friendCan, onlyself, shareTo, dontshare)
        mAdapter.addData(list)
        findViewById<RecyclerView>(R.id.rv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv).adapter = mAdapter

        mAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
                // Clicking the already selected row keeps the resolved people; choosing another
                // row drops them.
                if (position != currentClikIndex) lastList.clear()
                // Hides two child views of the row at the old index before currentClikIndex moves
                // to the clicked row.
                val linearFromGroup = mAdapter.getViewByPosition(findViewById<RecyclerView>(R.id.rv), currentClikIndex, R.id.tv_from_contacts)
                linearFromGroup!!.visibility = View.GONE
                val linearFromFriend = mAdapter.getViewByPosition(findViewById<RecyclerView>(R.id.rv), currentClikIndex, R.id.tv_from_group)
                linearFromFriend!!.visibility = View.GONE
                // Switching options also empties both selections and the names shown, so coming
                // back to option 3 or 4 starts empty.
                if (position != currentClikIndex) {
                    selectFriendList.clear()
                    selectGroupList.clear()
                    mAdapter.groupStrName = ""
                    mAdapter.friendStrName = ""
                }
                currentClikIndex = position
                val tag = mAdapter.data[position] as String
                val isExpand = mAdapter.isExpandMap[tag] as Boolean
                // Exactly one row ends up selected. Only the "share to" and "don't share" rows
                // toggle their expansion, so clicking option 3 twice expands it and then collapses
                // it. Every other row is collapsed.
                for (key in mAdapter.isSelectMap.keys) {
                    mAdapter.isSelectMap[key] = false
                    if (key == tag && (tag == getString(R.string.share_to_who) || tag == getString(R.string.dont_share))) {
                        mAdapter.isExpandMap[key] = !isExpand
                    } else {
                        mAdapter.isExpandMap[key] = false
                    }
                }
                mAdapter.isSelectMap[tag] = true
                mAdapter.notifyDataSetChanged()
            }

        }
        mAdapter.onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
                when (view.id) {
                    // Both buttons pass both current lists; the "friend" or "group" type tells the
                    // chooser which one to edit, and the edited list comes back through
                    // onActivityResult.
                    R.id.cl_friend -> {
                        TrendsChooseShareToActivity.start(this@TrendsShareToActivity, "friend", selectGroupList, selectFriendList)
                    }
                    R.id.cl_group -> {
                        TrendsChooseShareToActivity.start(this@TrendsShareToActivity, "group", selectGroupList, selectFriendList)

                    }
                }
            }

        }
        // Restores the option passed by the caller; for 3 or 4 the row is expanded and lastList is
        // rebuilt from the passed selections.
        mAdapter.isSelectMap[mAdapter.data[currentClikIndex]] = true
        if (currentClikIndex == 3 || currentClikIndex == 4) {
            mAdapter.isExpandMap[mAdapter.data[currentClikIndex]] = true
        }
        mAdapter.notifyDataSetChanged()
        if (currentClikIndex == 3 || currentClikIndex == 4) {
            dealData()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_BACK && resultCode == Activity.RESULT_OK) {
            // Only the list named by "type" is replaced; the other selection is kept, and dealData
            // then recomputes lastList and the names from both.
            if (data!!.getStringExtra("type") == "group") {
                selectGroupList = (data?.getSerializableExtra("groupList") as MutableList<MyMemberBean>?)!!
            } else if (data!!.getStringExtra("type") == "friend") {
                selectFriendList = (data?.getSerializableExtra("friendList") as MutableList<MyMemberBean>)!!
            }
            dealData()
        }
    }

    /**
     * Each selected group's userId is used as the roomId to load its GroupMember rows. Each member
     * is kept only if friendMap has an entry for it that lastList does not already contain, so
     * members who are not friends are skipped. Group names are joined with commas, so groups A and
     * B show as "A,B".
     */
    private fun dealData() {
        lastList.clear()
        mAdapter.groupStrName = ""
        mAdapter.friendStrName = ""
        for (index in selectGroupList.indices) {
            val members = DataSupport
                    .where("roomId=?", selectGroupList[index].userId).find<GroupMember>(GroupMember::class.java)
            for (me in members) {
                if (DataHelper.friendMap!!.get(me.userId) != null && !lastList.contains(DataHelper.friendMap!!.get(me.userId))) {
                    lastList.add(DataHelper.friendMap!!.get(me.userId)!!)
                }
            }
            if (mAdapter.groupStrName == "") {
                mAdapter.groupStrName += selectGroupList[index].name
            } else {
                mAdapter.groupStrName += "," + selectGroupList[index].name
            }
        }
        for (index in selectFriendList.indices) {
            // A friend who is also a member of a chosen group is added only once, because the
            // group pass runs first and contains() finds the entry.
            if (DataHelper.friendMap!!.get(selectFriendList[index].userId) != null && !lastList.contains(DataHelper.friendMap!!.get(selectFriendList[index].userId))) {
                lastList.add(DataHelper.friendMap!!.get(selectFriendList[index].userId)!!)
            }
            if (mAdapter.friendStrName == "") {
                mAdapter.friendStrName += selectFriendList[index].name
            } else {
                mAdapter.friendStrName += "," + selectFriendList[index].name
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    companion object {
        const val SELECT_BACK = 0
        fun start(context: Activity, permissionType: Int, selectGroupList: List<MyMemberBean>, selectFriendList: List<MyMemberBean>) {
            // The permissionType index must be 0–4, in the list order above; the activity is
            // started for a result with request code 25.
            context.startActivityForResult(Intent(context, TrendsShareToActivity::class.java).putExtra("permissionType", permissionType)
                    .putExtra("selectGroupList", selectGroupList as Serializable)
                    .putExtra("selectFriendList", selectFriendList as Serializable), 25)
        }
    }
}
