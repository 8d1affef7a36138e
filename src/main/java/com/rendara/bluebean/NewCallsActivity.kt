/*
 * Shows a searchable, letter-indexed contact list from which the user starts an audio or video
 * call. initView sets up the list and search toolbar, then loadData runs on a background thread.
 * It first posts the locally stored friends and then the list fetched from the network, each
 * through the UI thread into viewModel, whose observer feeds the adapter. Tapping a contact's call
 * control requests the mandatory permissions before VideoActivity is launched.
 */
package com.rendara.bluebean

import adapter.ContactsAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.utils.HttpUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.activity.ToolbarActivity
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.model.UserInfo
import helper.ChatHelper
import helper.ChatInterface
import helper.DataHelper
import kotlinx.android.synthetic.main.activity_common_index_recycler.*
import viewmodel.DataViewModel

class NewCallsActivity : ToolbarActivity() {

    companion object {
        fun start(context: Activity){
            val intent = Intent(context, NewCallsActivity::class.java)
            context.startActivity(intent)
        }
    }

    private var userInfo: UserInfo? = null

    /**
     * The observer is registered the first time the view model is accessed, on the UI thread
     * inside loadFriends. Each new value replaces both the adapter's suggestion list and its
     * displayed data.
     */
    private val viewModel by lazy { DataViewModel<List<FriendInfo>>().apply {
        observe(this@NewCallsActivity, Observer {
            adapter.setSuggestList(it)
            adapter.setDatas(it)
        })
    } }

    internal val rxPermissions by lazy {  RxPermissions(this) }

    internal val adapter by lazy { ContactsAdapter().apply {
        setNewCallsActivity(true)
        setOnItemChildClickListener(object : ContactsAdapter.OnItemChildClickListener {
            override fun onItemClick(v: View, friendInfo: FriendInfo) {
                // With RxPermissions the emitted value is true only when every permission in
                // Constants.MANDATORY_PERMISSIONS is granted; any denial shows a toast and no call
                // starts.
                rxPermissions.request(*Constants.MANDATORY_PERMISSIONS)?.subscribe {
                    if (it){
                        // The mode is chosen by the id of the tapped child view: the audio_call
                        // view gives "audio", and any other id gives "video".
                        VideoActivity.start(this@NewCallsActivity,
                                ChatHelper.getRtcModelParam(
                                        if (v.id == R.id.audio_call)
                                            "audio" else "video",
                                        friendInfo))
                    } else {
                        ToastUtils.getInstance().shortToast(getString(R.string.please_agree_camera_permissions))
                    }
                }
            }
        })
    } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_index_recycler)
        title = getString(R.string.new_call)
    }

    override fun initView() {
        super.initView()
        initSearch()
        userInfo = AppSharePre.getPersonalInfo()
        indexLayout.layoutManager = LinearLayoutManager(indexLayout.context)
        indexLayout.setCompareMode(2)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
        indexLayout.adapter = adapter
        loadData()
    }

    private fun loadData() {
        // Local friends are shown first so the list fills before the synchronous network fetch
        // returns; the network result then overwrites them through the same view model.
        doAsync {
            loadFriends()
            loadDataFromNet()
        }
    }

    private fun initSearch() {
        searchIconOpen()
        if (searchToolbar != null) {
            searchToolbar!!.setListener(object : SearchToolbar.SearchListener {
                override fun onSearchClosed() {}

                override fun onSearchTextChange(text: String) {
                    // Filtering goes through the adapter's Filter, so search text narrows the
                    // loaded list without reloading data.
                    adapter.filter.filter(text)
                }

                override fun onQueryTextSubmit(text: String) {

                }
            })
        }

    }

    private fun loadDataFromNet() {
        // If the network call returns null, nothing is posted and the locally loaded list stays on
        // screen.
        ChatInterface.getFriendListSynchronize()?.let { friends ->
            HttpUtils.runOnUiThread {
                // The network list is passed to DataHelper with the same "100008" argument used
                // for the local query, and whatever it returns becomes the displayed list.
                viewModel.value = DataHelper.saveFriendsFromNetWithOytOther(friends, "100008")
            }
        }
    }

    private fun loadFriends() {
        DataHelper.getFriendsFromDao("100008").let { list ->
            HttpUtils.runOnUiThread {
                viewModel.value = list
            }
        }
    }
}
