/*
 * Lists the user's friends in an indexed, searchable list and starts a voice or video call when a
 * row's call icon is tapped. initView attaches the lazy adapter to indexLayout and then calls
 * loadData on a background thread. loadData first posts the locally stored friends, then the
 * server list, if the blocking request returns one. Both lists go through viewModel, whose
 * observer copies each value into the adapter's rows and search suggestions. A tap passes a
 * permission request and a network check before VoipActivity opens.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.adapter.ContactsAdapter
import com.evnovik.im.common.activity.ToolbarActivity
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.IdentityRecords
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.viewmodel.DataViewModel
import org.litepal.crud.DataSupport

class NewCallsActivity : ToolbarActivity() {

    private var userInfo: UserInfo? = null


    private val adapter by lazy {
        ContactsAdapter().apply {
            // Puts the shared ContactsAdapter into its call-list mode.
            isNewCallsActivity = true
            setOnItemChildClickListener(object : ContactsAdapter.OnItemChildClickListener {
                @SuppressLint("CheckResult")
                override fun onItemClick(view: View, friendInfo: FriendInfo) {
                    // RxPermissions emits true only when every permission in the array is granted,
                    // so a single denial leads to the toast below.
                    rxPermissions.request(*Constants.MANDATORY_PERMISSIONS)?.subscribe { granted ->
                        if (granted) {
                            if (!NetworkUtil.checkNet(this@NewCallsActivity)) {
                                //网络不可用
                                val message = getString(R.string.network_not_available_now_check_network)
                                DialogHelper.showSimpleDialog(this@NewCallsActivity, message, { dialog, _ -> dialog.dismiss() }, false).show()
                            } else {
                                val mediaType: String
                                // Only the voice icon gives an audio call; any other clicked child
                                // view gives a video call.
                                mediaType = if (view.id == com.rendara.bluebean.R.id.iv_voice) "audio" else "video"
                                // Finds the stored identity record whose address equals friend_id;
                                // if there is none, remoteIdentityKey is set to null.
                                val identityRecords = DataSupport.where("address=?", friendInfo.friend_id).findFirst(IdentityRecords::class.java)
                                val rtcModelParam = ChatHelper.getRtcModelParam(mediaType, friendInfo)
                                rtcModelParam.remoteIdentityKey = identityRecords?.key
                                VoipActivity.start(this@NewCallsActivity, rtcModelParam)
                            }
                        } else {
                            ToastUtils.getInstance().shortToast(getString(R.string.please_agree_camera_permissions))
                        }
                    }

                }
            })

        }
    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String) {
                adapter.filter.filter(text)
            }

            override fun onQueryTextSubmit(query: String) {

            }

            override fun onSearchClosed() {

            }

        })

    }

    private fun loadData() {
        doAsync {
            // Local friends are posted first so the list fills before the network reply, which
            // then replaces it through the same observer.
            loadFriends() //加载本地好友
            loadDataFromNet()
        }
    }

    /**
     * Created on the first setValue, which runs inside a UI-thread runnable, so observe is called
     * on the main thread with this activity as owner.
     */
    private val viewModel by lazy {
        DataViewModel<List<FriendInfo>>().apply {
            observe(
                this@NewCallsActivity,
                Observer {
                    adapter.apply {
                        suggestList = it //搜索建议数据源设置
                        setDatas(it)
                    }
                })
        }
    }


    private fun loadDataFromNet() {
        // Blocks this background thread until the server answers; a null response leaves the local
        // list in place.
        ChatInterface.getFriendListSynchronize()?.let { response ->
            com.lzy.okgo.utils.HttpUtils.runOnUiThread(Runnable {
                // Saving the server list and publishing it both happen inside this UI-thread
                // runnable.
                viewModel.setValue(DataHelper.saveFriendsFromNetWithOytOther(response, "100008"))
            })
        }


    }

    private fun loadFriends() {
        val friends = DataHelper.getFriendsFromDao("100008")
        // setValue is moved to the UI thread, while the database read above stays on the
        // background thread.
        com.lzy.okgo.utils.HttpUtils.runOnUiThread(Runnable {
            viewModel.setValue(friends)
        })

    }

    override fun initView() {
        super.initView()
        //初始化搜索
        initSearch()
        userInfo = AppSharePre.getPersonalInfo()
        //异步设置数据源，提高初始化界面友好性
        findViewById<IndexableLayout>(R.id.indexLayout).apply {
            setLayoutManager(LinearLayoutManager(context))

            setCompareMode(IndexableLayout.MODE_NONE)
            showAllLetter(false)
            setOverlayStyle_MaterialDesign(Theme.getThemeColor())
            // Reading the adapter here runs its lazy setup, including the click listener, before
            // any data arrives.
            setAdapter(this@NewCallsActivity.adapter)
        }

        // Runs last so the adapter is attached before the first posted list reaches it.
        loadData()

    }

    /**
     * Lazy, so RxPermissions is built only on the first call tap, after the activity exists.
     */
    @delegate:SuppressLint("CheckResult")
    internal val rxPermissions by lazy {
        RxPermissions(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_index_recycler)
        setTitle(getString(R.string.new_call))
    }

    companion object {

        fun start(context: Activity) {
            // Starts the screen with no extras, since it loads its own data.
            context.startActivity(Intent(context, NewCallsActivity::class.java))
        }
    }
}
