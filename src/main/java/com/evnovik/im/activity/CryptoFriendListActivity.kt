/*
 * Lists the user's friends for encrypted chat in an indexed, searchable list and opens an
 * end-to-end encrypted chat with the chosen friend. initView registers with EventBus, shows a
 * loading prompt, attaches the lazily built adapter to the IndexableLayout and calls loadData.
 * loadData reads and sorts the friends off the main thread, then posts them into a DataViewModel
 * whose observer fills the adapter. Tapping a friend passes through
 * CommonHelper.cryptoSettingCallback, and on success either asks the server to create an encrypted
 * room or reuses the stored one. It then opens ChatActivity and finishes this screen.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.evnovik.im.R
import com.evnovik.im.adapter.CryptoFriendListAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.listener.Callback
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.signal.crypto.IdentityHelper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CommonHelper
import com.evnovik.im.common.utils.CryptoToggle
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.response.FriendCryptoResponse
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.viewmodel.DataViewModel

import com.google.gson.Gson

import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CryptoFriendListActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain R.id.indexLayout, which initView looks up.
        setContentView(R.layout.activity_common_index_recycler)
        setTitle(getString(R.string.contact))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView, so events stop reaching this activity once it
        // is destroyed.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Built on first use, which is in initView when it is assigned to the index layout; the click
     * listener is attached once, here.
     */
    private val adapter: CryptoFriendListAdapter by lazy {
        CryptoFriendListAdapter(false).apply {
            setOnItemContentClickListener(
                object :
                    IndexableAdapter.OnItemContentClickListener<FriendInfo> {
                    override fun onItemClick(
                        view: View?,
                        originalPosition: Int,
                        currentPosition: Int,
                        info: FriendInfo?
                    ) {
                        // Nothing below runs unless cryptoSettingCallback calls onSuccess; info!!
                        // throws if the adapter passes a null item.
                        CommonHelper.cryptoSettingCallback(this@CryptoFriendListActivity,
                            object :
                                Callback() {
                                override fun onSuccess() {
                                    showLoadingPromptView()
                                    // A null or empty cryptoRoomId takes the server path below;
                                    // any other value reuses the stored room without a network
                                    // call.
                                    if (info!!.cryptoRoomId.isNullOrEmpty()) {
                                        // No encrypted room yet: ask the server to set one up first
                                        CryptoInterface.beforeEndToEndChat(
                                            info.friend_id,
                                            object : BaseRequestCallback<FriendCryptoResponse>() {
                                                // On failure the loading prompt is removed and a
                                                // toast is shown, and the user stays on this list.
                                                override fun onFailure(code: Int?, e: String?) {
                                                    super.onFailure(code, e)
                                                    dismissPromptView()
                                                    ToastUtils.getInstance().shortToast(
                                                        this@CryptoFriendListActivity.getString(
                                                            R.string.initiation_failure
                                                        )
                                                    )
                                                }

                                                override fun onSuccess(t: FriendCryptoResponse) {
                                                    // The room id and the whole response, as JSON, are
                                                    // written into the friend before replaceSave;
                                                    // encrypted is set after that call, on the same
                                                    // object that is handed to ChatActivity.
                                                    info.cryptoRoomId = t.enctryptRoomId
                                                    info.publicKeyJson = Gson().toJson(t)
                                                    info.replaceSave()
                                                    info.encrypted = true
                                                    ChatHelper.createCryptoSystemMessage(
                                                        info.cryptoRoomId,
                                                        info.name,
                                                        info.friend_id,
                                                        System.currentTimeMillis(),
                                                        true
                                                    )
                                                    // Stores the friend's identity key from the response
                                                    // under the friend's id and the current user's id
                                                    // from AppSharePre.
                                                    IdentityHelper.saveIdentity(
                                                        this@CryptoFriendListActivity,
                                                        info.friend_id,
                                                        AppSharePre.getId(),
                                                        t.identityKey
                                                    )
                                                    dismissPromptView()
                                                    ChatActivity.start(
                                                        this@CryptoFriendListActivity,
                                                        info
                                                    )
                                                    // Removes this list once the chat opens, so leaving
                                                    // the chat does not come back to it.
                                                    finish()
                                                }

                                            })

                                    } else {
                                        // Existing room: only the system message and the encrypted
                                        // flag are set; no response is saved and no identity is
                                        // stored on this path.
                                        ChatHelper.createCryptoSystemMessage(
                                            info.cryptoRoomId,
                                            info.name,
                                            info.friend_id,
                                            System.currentTimeMillis(),
                                            true
                                        )
                                        info.encrypted = true
                                        dismissPromptView()
                                        ChatActivity.start(this@CryptoFriendListActivity, info)
                                        finish()
                                    }
                                }
                            }
                        )
                    }

                })

        }
    }

    /**
     * Created on first access, which happens inside loadData's UI block; the observer is tied to
     * this activity's lifecycle and gives the same list to both suggestList and setDatas.
     */
    private val viewModel: DataViewModel<List<FriendInfo>?> by lazy {
        val model = DataViewModel<List<FriendInfo>?>()
        model.observe(this) { list ->
            adapter.suggestList = list
            adapter.setDatas(list)
        }
        model
    }

    private fun initSearch() {
        searchIconOpen()
        val toolbar = searchToolbar
        toolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String) {
                // Each text change runs the adapter's filter with the current text.
                adapter.filter.filter(text)
            }

            override fun onQueryTextSubmit(query: String) {
            }

            override fun onSearchClosed() {
            }
        })
    }

    private fun loadData() {
        // The database read and sort run off the main thread; runOnUiThread is needed because the
        // view model observer and the prompt view touch the UI.
        doAsync(task = {
            val lists = DataHelper.getCryFriendList()
            val suggestFriendList = DataHelper.sortByFriends(lists)
            runOnUiThread {
                viewModel.value = suggestFriendList
                // Dismisses the prompt shown in initView or by a tap; it runs even when the list
                // is empty.
                dismissPromptView()
            }
        })
    }


    override fun initView() {
        super.initView()
        EventBus.getDefault().register(this)
        showLoadingPromptView()
        val indexLayout: IndexableLayout = findViewById(R.id.indexLayout)
        indexLayout.layoutManager = LinearLayoutManager(indexLayout.context)
        indexLayout.setCompareMode(IndexableLayout.MODE_NONE)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
        indexLayout.adapter = adapter
        loadData()
        initSearch()
    }

    /**
     * Delivered on the main thread, so the adapter can be read and loadData started directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        when (target) {
            "friendActivity" -> when (behavior) {
                "updateMessage" -> {
                    // Only the target "friendActivity" with the behavior "updateMessage" is acted
                    // on, and only when the adapter holds no data, so a list that is already
                    // filled is not reloaded.
                    if (adapter.getmDatas().isEmpty()) {
                        loadData()
                    }
                }
            }
        }
    }

    companion object {

        fun start(context: Context) {
            // Returns without opening the screen when CryptoToggle.isContinues() is true.
            if (CryptoToggle.isContinues()) {
                return
            }
            val intent = Intent(context, CryptoFriendListActivity::class.java)
            context.startActivity(intent)
        }
    }
}
