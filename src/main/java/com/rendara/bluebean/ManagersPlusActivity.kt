/*
 * Lets the user pick group members to make managers or, when the "plus" extra is false, to remove
 * as managers. The full member list lives in mAdapter, and tapping a row toggles that member into
 * selectAdapter, a horizontal strip of chosen members; tapping a chip in the strip takes it out
 * again. The toolbar's right button shows its label plus the strip count and is clickable only
 * while the strip is non-empty. Pressing it sends the strip's members to the server, and on
 * success it updates each member's adminType locally, returns RESULT_OK and finishes.
 */
package com.rendara.bluebean

import adapter.ManagersSelectAdapter
import adapter.MembersGroupAdapter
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
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.common.widget.SelectLinearLayout
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.GroupOperateModel
import helper.ChatHelper
import helper.DataHelper
import helper.GroupInterface
import helper.GroupMemberDao
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import views.DividerItemDecoration

// 设置管理员
class ManagersPlusActivity : BaseToolbarActivity() {


    companion object {
        private const val ROOM_ID = "roomId"
        private const val IS_PLUS = "plus"
        private const val MANAGERS_FILTER = "filterManagers"

        /**
         * Launches with request code 101. In add mode filterList marks existing managers as
         * preselected rows, and in remove mode it is the whole list shown; isPlus defaults to true
         * here, but onCreate reads a missing extra as false.
         */
        fun start(context: Activity, filterList: ArrayList<GroupMember>, roomId: String, isPlus: Boolean = true) {
            val intent = Intent(context, ManagersPlusActivity::class.java)
            intent.putExtra(MANAGERS_FILTER, filterList)
            intent.putExtra(ROOM_ID, roomId)
            intent.putExtra(IS_PLUS, isPlus)
            context.startActivityForResult(intent, 101)
        }
    }

    /**
     * Chosen members, newest first; this adapter's data, not the row flags, is what gets
     * submitted.
     */
    private val selectAdapter by lazy { ManagersSelectAdapter() }
    private val mAdapter by lazy { MembersGroupAdapter() }
    /**
     * Base label for the right button; the count is appended, e.g. "Complete(3)".
     */
    var rightText: String = ""

    private val selectRecyclerView by lazy {  findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView) }
    private val userInfo by lazy { AppSharePre.getPersonalInfo() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_managers_plus)
        val isPlus = intent.getBooleanExtra(IS_PLUS, false)
        rightText = if (isPlus) {
            title = getString(R.string.add_manager)
            getString(R.string.Complete)
        } else {
            title = getString(R.string.relete_manager)
            getString(R.string.delete)
        }
        //添加右边按钮监听
        rightButtonClickEnable = false
        // The button starts unclickable with a zero count until the first member is chosen.
        setRightText("$rightText(0)")
        val roomId = intent.getStringExtra(ROOM_ID)
        textRightView?.setOnClickListener {
            SoftInputHelper.closeSoftKeyboard(findViewById(R.id.recyclerView))
            // The button stays disabled while the request is pending and is re-enabled only in
            // onFailure, because success finishes the screen.
            textRightView?.isEnabled = false
            showLoadingPromptView()
            val userIds = mutableListOf<String>()
            val members = mutableListOf<GroupOperateModel.Member>()
            // userIds and members are filled in the same order as the strip, so both lists line up
            // entry for entry.
            selectAdapter.data.forEach {
                userIds.add(it.userId)
                members.add(GroupOperateModel.Member(it.avatar, it.showName, it.userId))
            }
            val model = GroupOperateModel(members, userInfo.name, roomId, userIds)
            if (isPlus) {
                GroupInterface.postManagersGroup(model, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(t: Any) {
                        // A local operate message is created first; then each selected member gets
                        // adminType 1 and is saved so local data matches the server.
                        ChatHelper.createManagerOperateMessage(model)
                        selectAdapter.data.forEach {
                            it.adminType = 1
                            it.replaceSave()
                        }
                        dismissPromptView()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onFailure(code: Int?, message: String?) {
                        super.onFailure(code, message)
                        // A null server message shows an empty toast.
                        toast(message ?: "")
                        dismissPromptView()
                        textRightView?.isEnabled = true
                    }
                })
            } else {
                GroupInterface.deleteManagersGroup(model, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(t: Any) {
                        ChatHelper.createManagerOperateCancelMessage(model)
                        selectAdapter.data.forEach {
                            it.adminType = 0
                            it.replaceSave()
                        }
                        dismissPromptView()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onFailure(code: Int?, message: String?) {
                        super.onFailure(code, message)
                        toast(message ?: "")
                        dismissPromptView()
                        textRightView?.isEnabled = true
                    }
                })
            }
        }
    }

    override fun initView() {
        super.initView()
        // A chip tap removes it from the strip, clears the row's select flag and redraws only that
        // row in the main list.
        selectAdapter.setOnItemClickListener { adapter, view, position ->
            val model = adapter.data[position] as GroupMember
            removeChecked(model)
            model.isSelect = false
            mAdapter.notifyItemChanged(mAdapter.data.indexOf(model))
            horizontalVisibility()
        }
        selectRecyclerView.run {
            layoutManager = LinearLayoutManager(this@ManagersPlusActivity, LinearLayoutManager.HORIZONTAL, false)
            setHasFixedSize(true)
            itemAnimator = ScaleInAnimator()
            adapter = selectAdapter
        }
        mAdapter.setOnUpdateCountListener(object : OnUpdateCountListener {
            override fun onUpdateCount(position: Int) {
                val model = mAdapter.data[position] as GroupMember
                // The main list reports a tapped position, and the member's presence in the strip
                // decides the case. For example, with two chosen, tapping a new row inserts it at
                // index 0, shows "Complete(3)" and scrolls the strip to the start so the new chip
                // is visible.
                val indexOf = selectAdapter.data.indexOf(model)
                if (indexOf != -1) {
                    //如果已选择
                    removeChecked(model)
                } else {
                    //还没选择
                    selectAdapter.addData(0, model)
                    rightButtonClickEnable = true
                    setRightText("$rightText(${selectAdapter.data.size})")
                    (selectRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
                }
                horizontalVisibility()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(context)
            val divider = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
            divider.setDrawable(context.getDrawable(R.drawable.divider_vertical_ddd))
            // Divider is inset 74dp from the start edge.
            divider.setMarginStart(DisplayUtils.dp2px(context, 74f))
            addItemDecoration(divider)
            adapter = mAdapter
        }
        initData()
        initSearch()
    }

    private fun initData() {
        // In add mode this list only flags matching rows as enabled and selected; they are not put
        // in the strip, so the count still starts at zero.
        val filterManagers = intent.getSerializableExtra(MANAGERS_FILTER) as ArrayList<GroupMember>
        val isPlus = intent.getBooleanExtra(IS_PLUS,false)
        doAsync {
            if (isPlus){
                //添加，获取群成员
                val roomId = intent.getStringExtra(ROOM_ID)
                // A null result ends the background block, so the list stays empty.
                var list = GroupMemberDao.getGroupMembersFromManagers(roomId) ?: return@doAsync

                list = DataHelper.sortByGroupMembers(list)

                // 添加默认选中的管理员
                filterManagers.forEach {
                    // Matching is by userId, so a filter entry with no member in the room is
                    // skipped.
                    val model = list.firstOrNull { other -> other.userId == it.userId }
                    model?.isEnable = true
                    model?.isSelect = true
                }

                // The adapter is updated through a view post, so the list built in the background
                // block is handed to the adapter from the view's message queue.
                findViewById<RecyclerView>(R.id.recyclerView).post {
                    // The same list is passed as the suggest list and as the shown data, so
                    // searching filters within these members.
                    mAdapter.setSuggestList(list as ArrayList<GroupMember>)
                    mAdapter.replaceData(list)
                }

            }else{
                //移除，获取已选中的成员
                findViewById<RecyclerView>(R.id.recyclerView).post {
                    // Remove mode reads nothing from the database and shows only the passed-in
                    // managers.
                    mAdapter.setSuggestList(filterManagers)
                    mAdapter.replaceData(filterManagers)
                }
            }
        }
    }


    /**
     * Finds the member by equality in the strip. When members remain, the label shows the new
     * count, e.g. removing one of three gives "Delete(2)"; otherwise gone() runs.
     */
    internal fun removeChecked(model: GroupMember) {
        val indexOf = selectAdapter.data.indexOf(model)
        selectAdapter.remove(indexOf)
        if (selectAdapter.itemCount > 0) {
            rightButtonClickEnable = true
            setRightText("$rightText(${selectAdapter.itemCount})")
        } else {
            gone()
        }
    }

    private fun gone() {
        rightButtonClickEnable = false
        // With no selection the label is shown bare, without "(0)", and the button is unclickable.
        setRightText("$rightText")
    }

    private fun initSearch() {
        // Each query change filters the member list; submit and close do nothing.
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(query: String) {
                mAdapter.filter.filter(query)
            }

            override fun onQueryTextSubmit(query: String) {}
            override fun onSearchClosed() {}
        })
    }

    /**
     * Called after every add or remove so the strip is shown only while it holds at least one
     * member.
     */
    internal fun horizontalVisibility() {
        if (selectAdapter.itemCount > 0) {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(true)
        } else {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(false)
        }
    }

    private fun setRightText(text: String) {
        // Every label change goes through here to the base toolbar.
        setRightButtonText(text)
    }

}
