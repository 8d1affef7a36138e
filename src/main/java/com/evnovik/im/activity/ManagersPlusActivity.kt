/*
 * Lets the user pick group members and then grant or revoke manager rights for all of them in one
 * request; a boolean intent extra chooses the mode. Candidates fill the vertical list, loaded from
 * the member database in grant mode or taken from the passed list in revoke mode, and the toolbar
 * search narrows them. Tapping a candidate toggles it in a horizontal strip adapter. The strip's
 * contents decide whether the strip is shown and set the right toolbar button's label and enabled
 * state. Pressing the button sends the strip's members to the server; on success each member's
 * local admin type is saved and the activity finishes with RESULT_OK.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.ManagersSelectAdapter
import com.evnovik.im.adapter.MembersGroupAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.OnUpdateCountListener
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.GroupInterface
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.SelectLinearLayout
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.GroupOperateModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.kxt.formatShowName
import com.evnovik.im.views.DividerItemDecoration
import jp.wasabeef.recyclerview.animators.ScaleInAnimator

/**
 * Desc: 群管理员的修改
 */
class ManagersPlusActivity : BaseToolbarActivity() {
    /**
     * Holds the chosen members shown in the horizontal strip; its data is exactly what the right
     * button submits.
     */
    private val selectAdapter by lazy(SelectAdapterFactory)
    /**
     * Adapter for the vertical candidate list; item taps reach the activity through its
     * update-count listener.
     */
    val mAdapter by lazy(MembersAdapterFactory)
    private val selectRecyclerView: RecyclerView by lazy {
        findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView)
    }
    /**
     * Base label for the right button, set per mode in onCreate; the selection count is appended
     * as "(n)".
     */
    private var rightText = ""
    /**
     * Read once on first use; only its name is used, placed in the request model.
     */
    private val userInfo by lazy(UserInfoFactory)

    /**
     * Puts the right button back into its disabled state with the bare label, used when the last
     * selected member is removed.
     */
    private fun gone() {
        setRightButtonClickEnable(false)
        setRightText(rightText)
    }

    private fun initData() {
        // Holds group members passed by the caller; in grant mode it marks entries of the loaded
        // list, in revoke mode it is the list itself.
        val filterList = intent.getSerializableExtra(MANAGERS_FILTER) as ArrayList<GroupMember>
        val isPlus = intent.getBooleanExtra(IS_PLUS, false)
        // Loading runs off the main thread; every adapter update is posted back through the
        // recycler view.
        doAsync {
            if (isPlus) {
                // A null result from the DAO ends the load early, so the list stays empty.
                var groupMembers = GroupMemberDao.getGroupMembersFromManagers(intent.getStringExtra(ROOM_ID))
                        ?: return@doAsync
                groupMembers = DataHelper.sortByGroupMembers(groupMembers)
                // Matching is by userId: with A and B passed and only A loaded, only A gets
                // enabled and selected, and B is ignored.
                filterList.forEach { selected ->
                    groupMembers.find { it.userId == selected.userId }?.apply {
                        setEnable(true)
                        setSelect(true)
                    }
                }
                // Sets both suggestList and the shown data to the same list, so the adapter starts
                // unfiltered.
                findViewById<RecyclerView>(R.id.recyclerView).post {
                    mAdapter.suggestList = groupMembers
                    mAdapter.replaceData(groupMembers)
                }
            } else {
                findViewById<RecyclerView>(R.id.recyclerView).post {
                    mAdapter.suggestList = filterList
                    mAdapter.replaceData(filterList)
                }
            }
        }
    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            // Each change in the query text runs the adapter's Filter again.
            override fun onSearchTextChange(query: String) = mAdapter.filter.filter(query)

            override fun onSearchClosed() {}

            override fun onQueryTextSubmit(query: String) {}
        })
    }


    override fun initView() {
        super.initView()
        selectAdapter.setOnItemClickListener(SelectItemClickListener(selectAdapter, this))
        with(selectRecyclerView) {
            layoutManager = LinearLayoutManager(this@ManagersPlusActivity, RecyclerView.HORIZONTAL, false)
            setHasFixedSize(true)
            itemAnimator = ScaleInAnimator()
            adapter = selectAdapter
        }

        // Called with an index into mAdapter.data; toggles that member in or out of the strip.
        mAdapter.setOnUpdateCountListener(object : OnUpdateCountListener {
            override fun onUpdateCount(groupMemberIndex: Int) {
                val userBean = mAdapter.data[groupMemberIndex] as GroupMember
                val selectList = selectAdapter.data
                when {
                    // A member already in the strip is removed, which may disable the button;
                    // otherwise it is added and the count label is refreshed.
                    selectList.contains(userBean) -> removeChecked(userBean)
                    else -> {
                        selectAdapter.addData(userBean)
                        setRightButtonClickEnable(true)
                        setRightText(rightText + "(" + selectList.size + ")")
                        val layoutManager = selectRecyclerView.layoutManager as LinearLayoutManager
                        // Scrolls to the last position so the member just added is visible in the
                        // strip.
                        layoutManager.scrollToPosition(selectAdapter.itemCount - 1)
                    }
                }
                // Run after every toggle so the strip hides once it is empty.
                horizontalVisibility()
            }
        })

        with(findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(this@ManagersPlusActivity)
            val decoration = DividerItemDecoration(context, LinearLayoutManager.VERTICAL)
            decoration.setDrawable(context?.getDrawable(R.drawable.divider_vertical_ddd))
            // Indents the divider 74dp from the start edge.
            decoration.setMarginStart(DisplayUtils.dp2px(context, 74f))
            addItemDecoration(decoration)
            adapter = mAdapter
        }
        // Loading and search start only once both adapters are attached.
        initData()
        initSearch()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_managers_plus)

        val isPlus = intent.getBooleanExtra(IS_PLUS, false)
        if (isPlus) {
            title = getString(R.string.add_manager)
            rightText = getString(R.string.Complete)
        } else {
            title = getString(R.string.relete_manager)
            rightText = getString(R.string.delete)
        }
        // The button starts disabled with a zero count, e.g. label "(0)" appended to the mode's
        // text.
        setRightButtonClickEnable(false)
        setRightText("$rightText(0)")
        val roomId = intent.getStringExtra(ROOM_ID)
        // Closes the keyboard, then disables the button so a second tap cannot send another
        // request while this one runs.
        textRightView?.setOnClickListener {
            SoftInputHelper.closeSoftKeyboard(findViewById<RecyclerView>(R.id.recyclerView))
            textRightView?.isEnabled = false
            showLoadingPromptView()
            val operateList = ArrayList<String>()
            val users = ArrayList<GroupOperateModel.Member>()
            // Builds the id list and the member list in the same order as the strip.
            for (groupMember in selectAdapter.data as List<GroupMember>) {
                operateList.add(groupMember.userId)
                users.add(GroupOperateModel.Member(groupMember.avatar, groupMember.showName.formatShowName(groupMember.userId), groupMember.userId))
            }
            // The request carries the current user's name, the room id and the selected ids.
            val model = GroupOperateModel(users, userInfo.name, roomId, operateList)
            when (isPlus) {
                true -> GroupInterface.postManagersGroup(model, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(t: Any) {
                        // Grant succeeded: posts the manager message, marks each selected member
                        // adminType 1 and saves it locally before finishing.
                        ChatHelper.createManagerOperateMessage(model)
                        (selectAdapter.data as List<GroupMember>).forEach { selectBean ->
                            selectBean.adminType = 1
                            selectBean.replaceSave()
                        }
                        dismissPromptView()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    // Shows the server message, or an empty toast if it is null, and re-enables
                    // the button so the user can retry.
                    override fun onFailure(errorCode: Int?, msg: String?) {
                        super.onFailure(errorCode, msg)
                        (msg ?: "").toast()
                        dismissPromptView()
                        textRightView?.isEnabled = true
                    }
                })

                else -> GroupInterface.deleteManagersGroup(model, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(t: Any) {
                        // Revoke succeeded: same sequence as granting, but each member gets
                        // adminType 0.
                        ChatHelper.createManagerOperateCancelMessage(model)
                        (selectAdapter.data as List<GroupMember>).forEach { selectBean ->
                            selectBean.adminType = 0
                            selectBean.replaceSave()
                        }
                        dismissPromptView()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun onFailure(errorCode: Int?, msg: String?) {
                        super.onFailure(errorCode, msg)
                        (msg ?: "").toast()
                        dismissPromptView()
                        textRightView?.isEnabled = true
                    }
                })
            }
        }
    }

    /**
     * The strip is shown only while at least one member is selected.
     */
    fun horizontalVisibility() {
        if (selectAdapter.itemCount > 0) {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(true)
        } else {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(false)
        }
    }

    companion object {
        private const val MANAGERS_FILTER = "filterManagers"
        private const val ROOM_ID = "roomId"
        private const val IS_PLUS = "plus"

        /**
         * Starts the screen for a result with request code 101; isPlus defaults to grant mode, and
         * RESULT_OK is set only after a successful request.
         */
        fun start(context: Activity, filterList: ArrayList<GroupMember>, roomId: String?, isPlus: Boolean = true) {
            val intent = Intent(context, ManagersPlusActivity::class.java)
            intent.putExtra(MANAGERS_FILTER, filterList)
            intent.putExtra(ROOM_ID, roomId)
            intent.putExtra(IS_PLUS, isPlus)
            context.startActivityForResult(intent, 101)
        }
    }

    /**
     * Removes the member at its current index in the strip; with 3 selected, removing one shows
     * the label with "(2)", and reaching 0 falls back to gone().
     */
    fun removeChecked(userBean: GroupMember) {
        with(selectAdapter) {
            remove(data.indexOf(userBean))
            if (itemCount > 0) {
                setRightButtonClickEnable(true)
                setRightText("$rightText($itemCount)")
            } else {
                gone()
            }
        }
    }

    private fun setRightText(text: String) {
        setRightButtonText(text)
    }
}
