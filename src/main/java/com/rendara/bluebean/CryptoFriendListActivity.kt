/*
 * Shows the friends returned by DataHelper.getCryFriendList in an indexed, searchable list and
 * opens an encrypted chat with the one tapped. initView registers for EventBus, sets up the
 * IndexableLayout and calls loadData. loadData reads and sorts the list off the main thread, then
 * sets the DataViewModel, whose observer fills the adapter. A tapped friend with a crypto room id
 * opens the chat at once; otherwise a server request must succeed first, and its result and
 * identity key are saved. Events aimed at "friendActivity" reload the list only while it is still
 * empty.
 */
package com.rendara.bluebean

import adapter.CryptoFriendListAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import application.MyApplication
import base.BaseToolbarActivity
import com.google.gson.Gson
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.listener.Callback
import com.rendara.aillo.common.signal.crypto.IdentityHelper
import com.rendara.aillo.common.net.CryptoInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.CommonHelper
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.common.widget.index.IndexableAdapter
import com.rendara.aillo.common.widget.index.IndexableLayout
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.response.FriendCryptoResponse
import helper.ChatHelper
import helper.DataHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import viewmodel.DataViewModel

class CryptoFriendListActivity : BaseToolbarActivity() {

    companion object {

        /**
         * Starts the screen with a plain intent and no extras, so the list is always loaded by the
         * activity itself.
         */
        fun start(context: Context) {
            val intent = Intent(context, CryptoFriendListActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Only delegates to MyApplication; nothing in this activity calls it.
         */
        fun closeActivityExceptMain() {
            MyApplication.closeActivityExceptMain()
        }
    }

    /**
     * Runs on the main thread because it reads the adapter and may call loadData. Any other target
     * or behavior is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        if (messageEvent.target != "friendActivity")
            return
        when(messageEvent.behavior) {
            "updateMessage" -> {
                // 如果刚开始好友列表为空 这时候好友列表接受到信息将会刷新页面
                if (adapter.getmDatas().isEmpty()) loadData()
            }

        }
    }

    /**
     * Built lazily, so the first use in initView creates it. On a tap, the chosen FriendInfo is
     * changed in place before it is handed to ChatActivity. This activity finishes only when the
     * chat opens.
     */
    private val adapter: CryptoFriendListAdapter by lazy {
        CryptoFriendListAdapter(false).apply {
            setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<FriendInfo> {
                override fun onItemClick(view: View, currentPosition: Int, indexPosition: Int, info: FriendInfo) {
                    CommonHelper.cryptoSettingCallback(this@CryptoFriendListActivity, object :
                        Callback {
                        override fun onSuccess() {
                            showLoadingPromptView()
                            // An existing room id skips the network call: the system message is
                            // created locally and the chat opens straight away.
                            if (!info.cryptoRoomId.isNullOrEmpty()) {
                                ChatHelper.createCryptoSystemMessage(info.cryptoRoomId, info.name, info.friend_id, System.currentTimeMillis(), true)
                                info.isEncrypted = true
                                dismissPromptView()
                                ChatActivity.start(this@CryptoFriendListActivity, info)
                                finish()
                            } else {
                                object: BaseRequestCallback<FriendCryptoResponse>() {
                                    override fun onSuccess(t: FriendCryptoResponse) {
                                        // The room id and the whole response as JSON are stored,
                                        // and replaceSave persists the friend before the system
                                        // message is created with the new room id.
                                        info.cryptoRoomId = t.enctryptRoomId
                                        info.publicKeyJson = Gson().toJson(t)
                                        info.replaceSave()
                                        info.isEncrypted = true
                                        ChatHelper.createCryptoSystemMessage(info.cryptoRoomId, info.name, info.friend_id, System.currentTimeMillis(), true)
                                        //保存身份公钥
                                        IdentityHelper.saveIdentity(
                                                this@CryptoFriendListActivity,
                                            info.friend_id,
                                                AppSharePre.getId(),
                                                t.identityKey
                                        )
                                        dismissPromptView()
                                        ChatActivity.start(this@CryptoFriendListActivity, info)
                                        finish()
                                    }
                                    /**
                                     * The loading view is hidden and a toast is shown. The
                                     * activity stays open, so the user can tap again to retry.
                                     */
                                    override fun onFailure(code: Int?, message: String?) {
                                        super.onFailure(code, message)
                                        dismissPromptView()
                                        ToastUtils.getInstance().shortToast(
                                            getString(
                                                R.string.initiation_failure)
                                        )
                                    }
                                }.also {
                                    // The request is sent as soon as the callback object is built;
                                    // also passes that object in as it.
                                    CryptoInterface.beforeEndToEndChat(info.friend_id, it)
                                }
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * Each new value replaces both the suggestion list and the data of the adapter. The observer
     * is tied to this activity's lifecycle.
     */
    private val viewModel: DataViewModel<List<FriendInfo>> by lazy {
        DataViewModel<List<FriendInfo>>().apply {
            observe(this@CryptoFriendListActivity, Observer {
                adapter.setSuggestList(it)
                adapter.setDatas(it)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_index_recycler)
        setTitle(getString(R.string.contact))
    }

    /**
     * Sorting runs in the background. The value is set and the loading view from initView is
     * dismissed back on the UI thread. A later updateMessage event can run this again while the
     * list is empty.
     */
    private fun loadData() {
        doAsync {
            val result = DataHelper.sortByFriends(DataHelper.getCryFriendList())
            runOnUiThread {
                viewModel.value = result
                dismissPromptView()
            }
        }
    }

    override fun initView() {
        super.initView()
        // Registering here pairs with the unregister in onDestroy.
        EventBus.getDefault().register(this)
        showLoadingPromptView()
        val indexLayout = findViewById<IndexableLayout>(R.id.indexLayout)
        indexLayout.setLayoutManager(LinearLayoutManager(indexLayout.context))
        indexLayout.setCompareMode(2)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
        indexLayout.setAdapter(adapter)
        loadData()
        initSearch()
    }

    private fun initSearch() {
        searchIconOpen()
        getSearchToolbar()?.setListener(object : SearchToolbar.SearchListener {
            // Every change of search text filters through the adapter's Filter. Closing or
            // submitting does nothing, so the last filter stays applied.
            override fun onSearchTextChange(text: String) {
                adapter.filter.filter(text)
            }

            override fun onSearchClosed() {
            }

            override fun onQueryTextSubmit(query: String) {
            }
        })
    }

    /**
     * Unregistering stops events from reaching a destroyed activity and stops EventBus from
     * holding on to it.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
