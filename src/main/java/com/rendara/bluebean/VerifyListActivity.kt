/*
 * Shows incoming friend requests: cached rows from FriendInfoDao appear first, then a refresh from
 * the view model replaces them. Each row can be accepted, opened as a profile, or deleted after a
 * confirmation dialog. Accepting a row posts EventBus events to other screens, and this activity
 * also listens on EventBus for a request to reload its list. Search submissions go through the
 * view model, whose uiState updates the list, shows toasts, or opens a profile. EventBus
 * registration in onCreate is paired with unregistration in onDestroy.
 */
package com.rendara.bluebean

import adapter.VerifyListAdapter
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseToolbarActivity
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.core.database.dao.FriendInfoDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.AddFriendBean
import com.rendara.aillo.core.model.MessageEvent
import helper.ChatHelper
import helper.ChatInterface
import helper.MessageHelper
import kotlinx.android.synthetic.main.activity_verify_info.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.VerifyListViewModel
import viewmodel.ViewModelFactory

class VerifyListActivity: BaseToolbarActivity() {
    /**
     * Assigned in initView; onMessageEvent and the search listener read it, so neither may run
     * before initView has set it.
     */
    private lateinit var verifyListViewModel: VerifyListViewModel
    private val mAdapter by lazy { VerifyListAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_info)
        // Needed for onMessageEvent to receive posts; onDestroy unregisters it.
        EventBus.getDefault().register(this)
    }

    override fun initView() {
        super.initView()
        title = getString(R.string.new_friend)
        verifyListViewModel = ViewModelProviders.of(this, ViewModelFactory()).get(VerifyListViewModel::class.java)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = mAdapter
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.item_adf_bt_add){
                val item = mAdapter.data[position]
                ChatInterface.passFriendRequest(item, object : BaseRequestCallback<AddFriendBean>() {
                    override fun onSuccess(t: AddFriendBean) {
                        // Without a room id no message can be built, so the row keeps its old
                        // status and no events are posted.
                        if(t.roomId.isNullOrEmpty()) {
                            return
                        }
                        // Builds a text message in the returned room, passes it to MessageHelper
                        // as received, marks the request accepted (status 1) and saves it. The
                        // message is returned for use in the event below.
                        val textMsg = item.run {
                            val textMsg = ChatHelper.createTextMessage(getString(R.string.have_accepted_your_friend_request), idFlag = this.idFlag, roomId = t.roomId, type = 1)
                            MessageHelper.receiveNewsMessage(textMsg, false)
                            this.status = 1
                            replaceSave()
                            textMsg
                        }
                        // The index is looked up again after the callback, because the list may
                        // have changed since the click.
                        mAdapter.notifyItemChanged(mAdapter.data.indexOf(item))
                        // Sends the new message to the tmp_chat_box target so it can remove its
                        // temporary entry. It also tells mainActivity the request was accepted.
                        EventBus.getDefault().post(MessageEvent("tmp_chat_box", "deleteTmpListItem", textMsg))
                        EventBus.getDefault().post(MessageEvent("mainActivity", "agreeWithYou", null))
                    }
                    override fun onFailure(code: Int?, message: String?) { super.onFailure(code, message) }
                })
            }
        }
        mAdapter.setOnItemClickListener { adapter, view, position ->
            if ((mAdapter.data[position] as AddFriendBean).status == 0){
                return@setOnItemClickListener
            }
            // A profile opens only if the DAO finds the friend; that friend's roomId is copied
            // onto the row's bean first.
            FriendInfoDao.getFriendInfoNoDelFlag((mAdapter.data[position] as AddFriendBean).idFlag)?.let {
                UserInfoActivity.start(this, (mAdapter.data[position] as AddFriendBean).apply { roomId = it.roomId })
            }
        }
        // A long press asks for confirmation before deleting. Returning true consumes the press,
        // so the normal click does not also fire.
        mAdapter.setOnItemLongClickListener { adapter, view, position ->
            val bean = mAdapter.data[position] as AddFriendBean
            val tip = getString(R.string.are_you_sure_you_want_to_delete_this_record)
            DialogHelper.showSimpleDialog(this, tip, getString(R.string.delete),
                DialogInterface.OnClickListener { di, i ->
                    di.dismiss()
                    ChatInterface.friendRequest(bean.requestId, object : BaseRequestCallback<Any>() {
                        override fun onSuccess(t: Any) {
                            // The index is found again on success, because a refresh may have
                            // replaced or moved rows while the request was pending. A result of -1
                            // means the row is already gone, so nothing is removed.
                            val index = mAdapter.data.indexOf(bean)
                            if (index >= 0) mAdapter.remove(index)
                        }
                    })
                },
                getString(R.string.cancel), null).let {
                // The button colours are set before the dialog is shown.
                DialogHelper.setNegativeButtonColor(it, ContextCompat.getColor(this, R.color.color_3478F6))
                DialogHelper.setPositiveButtonColor(it, ContextCompat.getColor(this, R.color.color_FF4C4C))
                it.show() }
            true
        }
        // One model can carry a list result, an error and a search result, and each is handled on
        // its own. When rows is null, return@Observer leaves the whole lambda, so any error or
        // search result in that same model is skipped.
        verifyListViewModel.uiState.observe(this, Observer<VerifyListViewModel.VerifyListUiModel> {
            it?.let {
                it.showSuccess?.apply {
                    // A refresh replaces all rows; any other load appends to them.
                    if (it.isRefresh){
                        if (this.rows == null){
                            return@Observer
                        }
                        mAdapter.replaceData(this.rows!!)
                    }else{
                        if (this.rows == null){
                            return@Observer
                        }
                        mAdapter.addData(this.rows!!)
                    }
                }
                it.showError?.apply {
                    toast(this)
                }
                it.showSearchUser?.apply {
                    // If the search finds your own account, the list is hidden and a tip is shown
                    // instead of a profile.
                    if(this.idFlag == AppSharePre.getId()) {
                        recyclerView.visibility = View.GONE
                        tvTips.visibility = View.VISIBLE
                    } else {
                        UserInfoActivity.start(this@VerifyListActivity, this)
                    }
                }
            }
        })
        initSearch()
        initData()
    }
    private fun initData() {
        // Cached rows appear at once; getVerifyList(true) later replaces them through the refresh
        // branch of the observer.
        mAdapter.replaceData(FriendInfoDao.getVerifyInfo())
        verifyListViewModel.getVerifyList(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search_add, menu)
        tbNavigation?.setOnMenuItemClickListener { item -> startItemActivity(item.itemId); false; }
        return super.onCreateOptionsMenu(menu)
    }

    @SingleClick
    private fun startItemActivity(itemId: Int) {
        when(itemId) {
            R.id.menu_item_add    -> AddNewFriendActivity.start(this)
            R.id.menu_item_search -> searchToolBackDisplay()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // Only this exact target and behavior pair triggers a reload. The events this class posts
        // use other targets, so they do not trigger it.
        if (messageEvent.target == "VerifyInfoActivity" && messageEvent.behavior ==  "agreeWithYou") {
            verifyListViewModel.getVerifyList(true)
        }
    }

    private fun showRefresh() {
        // Brings the list back after a self-search hid it, as soon as the search text changes.
        if (recyclerView.visibility == View.GONE) {
            recyclerView.visibility = View.VISIBLE
            tvTips.visibility = View.GONE
        }
    }
    private fun initSearch() {
        searchIcon?.visibility = View.GONE
        searchToolbar?.setListener(object : SearchToolbar.SearchListener{
            override fun onSearchTextChange(text: String?) { showRefresh() }
            // Null submissions are ignored.
            override fun onQueryTextSubmit(text: String?) { text?.let { verifyListViewModel.searchUser(it) } }
            override fun onSearchClosed() {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
