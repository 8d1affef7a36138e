/*
 * Shows the friend verification requests as a paged list and lets the user accept, open, delete or
 * search them. Data comes from VerifyListViewModel. getVerifyList(true) asks for a fresh first
 * page and getVerifyList(false) asks for more rows. The results come back through the uiState
 * observer, which replaces or appends the adapter data. Accepting a request calls ChatInterface,
 * then FriendInterface, then saves the record and hands a greeting message to MessageHelper and
 * EventBusUtils. EventBus registration lasts from onCreate to onDestroy, so an "agreeWithYou"
 * event can reload the first page.
 */
package com.evnovik.im.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.evnovik.im.R
import com.evnovik.im.adapter.VerifyListAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.viewmodel.VerifyListViewModel
import com.evnovik.im.viewmodel.ViewModelFactory

import kotlinx.android.synthetic.main.activity_verify_info.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 好友验证列表界面
 */
class VerifyListActivity : BaseToolbarActivity() {

    /**
     * Assigned in initView. The listeners, the observer and onMessageEvent all read it, so it must
     * be set before any of them run.
     */
    private lateinit var verifyListViewModel: VerifyListViewModel

    /**
     * Built on first use, when initView binds it to the RecyclerView. Every listener looks up its
     * record through this adapter's data list by position.
     */
    private val mAdapter: VerifyListAdapter by lazy {
        VerifyListAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_info)
        // EventBus fails to register a class that has no @Subscribe method, so onMessageEvent also
        // keeps this call working.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_add, menu)
        // Every toolbar menu click goes to startItemActivity with its item id. Returning false
        // reports the click as not consumed.
        tbNavigation?.setOnMenuItemClickListener {
            startItemActivity(it.itemId)
            false
        }
        return super.onCreateOptionsMenu(menu)
    }

    private fun initData() {
        doAsync {
            verifyListViewModel.getVerifyList(true)
        }
    }

    private fun initSearch() {
        searchIcon?.visibility = View.GONE
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onQueryTextSubmit(query: String?) {
                query?.let {
                    // Null queries are dropped. The result arrives later as showSearchUser in
                    // uiState.
                    verifyListViewModel.searchUser(query)
                }
            }

            override fun onSearchTextChange(newText: String?) {
                // Any text change brings the list back if an earlier search for the user's own id
                // hid it.
                showRefresh()
            }

            override fun onSearchClosed() {

            }
        })
    }

    private fun showRefresh() {
        // Views only change when the list is hidden, so typing while the list is visible does
        // nothing here.
        if (recyclerView.visibility == View.GONE) {
            recyclerView.visibility = View.VISIBLE
            tvTips.visibility = View.GONE
        }
    }

    override fun initView() {
        super.initView()
        setTitle(getString(R.string.new_friend))
        // ViewModelProviders keys the instance to this activity, so the same view model is
        // returned again after a configuration change.
        verifyListViewModel = ViewModelProviders.of(this, ViewModelFactory()).get(VerifyListViewModel::class.java)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter

        // The first page is requested through this refresh, which the listener below turns into
        // getVerifyList(true).
        srlRefresh.autoRefresh()
        srlRefresh.setEnableRefresh(true)
        srlRefresh.setEnableLoadMore(true)
        // Refresh passes true, and the observer replaces the rows. Load-more passes false, and the
        // observer appends the rows.
        srlRefresh.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                verifyListViewModel.getVerifyList(false)
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                verifyListViewModel.getVerifyList(true)
            }
        })

        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.item_adf_bt_add) {
                // The button is disabled and a loading view is shown so a second accept can't
                // start while this one runs. Both the success path and the failure path undo them.
                view.setEnabled(false)
                showLoadingPromptView()
                val bean = mAdapter.data[position]
                ChatInterface.passFriendRequest(bean, object : BaseRequestCallback<AddFriendBean>() {
                    override fun onSuccess(t: AddFriendBean) {
                        // The record is only marked status 1 and saved, and the row redrawn, once
                        // the server has accepted and the friend's info has also loaded for
                        // bean.id.
                        FriendInterface.getFriendInfo(bean.id, object : BaseRequestCallback<FriendInfo>() {
                            override fun onSuccess(friend: FriendInfo) {
                                bean.status = 1
                                bean.replaceSave()
                                //刷新列表显示状态
                                mAdapter.notifyItemChanged(mAdapter.data.indexOf(bean))

                                val string = getString(R.string.have_accepted_your_friend_request)
                                // The greeting uses the requester's idFlag and the roomId returned
                                // by passFriendRequest. It is stored through MessageHelper and
                                // then passed to EventBusUtils.
                                val mTextMessage = ChatHelper.createTextMessage(string, bean.idFlag, t.roomId, 1)
                                MessageHelper.receiveNewsMessage(mTextMessage, false)
                                EventBusUtils.updateMessageFromVerifyList(mTextMessage)
                            }
                        })
                        // This runs as soon as getFriendInfo has been started, not when it
                        // answers.
                        view.setEnabled(true)
                        dismissPromptView()
                    }

                    override fun onFailure(errorCode: Int?, error: String?) {
                        super.onFailure(errorCode, error)
                        view.setEnabled(true)
                        dismissPromptView()
                        // If the server sends no message, the toast shows "..." instead.
                        toast(error ?: "...")
                    }
                })
            }
        }
        // Only records with a non-zero status that have a friend row in FriendInfoDao open a
        // profile. The friend's roomId is copied onto the record before it is passed on.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            if (mAdapter.data[position].status != 0) {
                //查找好友
                FriendInfoDao.getFriendInfoNoDelFlag(mAdapter.data[position].idFlag)?.let {
                    mAdapter.data[position].roomId = it.roomId
                    UserInfoActivity.start(this, mAdapter.data[position])
                }
            }
        }

        mAdapter.setOnItemLongClickListener { adapter, view, position ->
            val bean = mAdapter.data[position]
            DialogHelper.showSimpleDialog(this, getString(R.string.are_you_sure_delete_this_message), DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                // After confirmation, the requestId is sent through friendRequest. The row is
                // removed only in onSuccess; nothing here reacts to a failure.
                ChatInterface.friendRequest(bean.requestId, object : BaseRequestCallback<Any>() {
                    override fun onSuccess(t: Any) {
                        // Removes the record's row wherever it is now; a refresh may have moved it.
                        val index = mAdapter.data.indexOfFirst { it.requestId == bean.requestId }
                        if (index >= 0) mAdapter.remove(index)
                    }
                })
            }).show()
            // Returning true consumes the long press.
            true
        }

        // Each field of an emission is checked on its own, so a single update can end the
        // spinners, show an error and deliver a search result.
        verifyListViewModel.uiState.observe(this, Observer<VerifyListViewModel.VerifyListUiModel> { viewMode ->
            if (viewMode != null) {
                // A success ends both the refresh and the load-more indicator, whichever one was
                // running.
                viewMode.showSuccess?.let {
                    srlRefresh.finishRefresh(true)
                    srlRefresh.finishLoadMore(true)
                    if (viewMode.isRefresh) {
                        // A null or empty page returns before any adapter change, so an empty
                        // refresh leaves the old rows on screen. The change itself is posted with
                        // runOnUiThread.
                        it.doAsync {
                            if (it.rows.isNullOrEmpty()) {
                                return@doAsync
                            }
                            runOnUiThread {
                                mAdapter.replaceData(it.rows!!)
                                mAdapter.notifyDataSetChanged()
                            }
                        }
                    } else {
                        it.doAsync {
                            if (it.rows.isNullOrEmpty()) {
                                return@doAsync
                            }
                            runOnUiThread {
                                mAdapter.addData(it.rows!!)
                                mAdapter.notifyDataSetChanged()
                            }
                        }
                    }
                }
                // showEnd only stops both indicators and leaves the list as it is.
                if (viewMode.showEnd == true) {
                    srlRefresh.finishRefresh(true)
                    srlRefresh.finishLoadMore(true)
                }
                // An error ends both indicators as failed and shows errorCode in a toast.
                viewMode.showError?.let { errorCode ->
                    srlRefresh.finishRefresh(false)
                    srlRefresh.finishLoadMore(false)
                    toast(errorCode)
                }
                viewMode.showSearchUser?.let {
                    // A search that finds the user's own id hides the list and shows tvTips
                    // instead of opening their own profile. showRefresh undoes this on the next
                    // text change.
                    if (it.idFlag == AppSharePre.getId()) {
                        recyclerView.visibility = View.GONE
                        tvTips.visibility = View.VISIBLE
                    } else {
                        UserInfoActivity.start(this, it)
                    }
                }
            }
        })
        initSearch()
    }


    /**
     * 标题栏菜单按钮点击
     */
    @SingleClick
    private fun startItemActivity(item: Int) {
        // Any other item id is ignored.
        when (item) {
            R.id.menu_item_add -> AddNewFriendActivity.start(this)
            R.id.menu_item_search -> searchToolBackDisplay()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        // Both strings must match before the first page reloads. Any other event is ignored, and
        // events are delivered on the main thread.
        if (target == "VerifyInfoActivity" && behavior == "agreeWithYou") {
            verifyListViewModel.getVerifyList(true)
        }
    }

}
