/*
 * Lets the user send content shared from another app (a text link, or one or more media URIs) to
 * chosen chat conversations. onCreate checks for a logged-in profile, passes the incoming intent
 * to ShareViewModel, observes its conversation list and send result, then loads data. Two adapters
 * share the selection. The vertical recentContactAdapter lists conversations, and taps on it add
 * or remove entries in selectRecentContactAdapter, the horizontal strip of chosen targets. Picks
 * from the contact and group pickers return through onActivityResult and merge into the same
 * strip. The right toolbar button shows the selection count and sends to every chosen target.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evnovik.im.R
import com.evnovik.im.adapter.RecentContactAdapter
import com.evnovik.im.adapter.SelectRecentContactAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.activity.ToolbarActivity
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.SelectLinearLayout
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.ShareState
import com.evnovik.im.fragment.ForwardSearchFragement
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.viewmodel.ShareViewModel
import com.evnovik.im.viewmodel.ViewModelFactory

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

import org.litepal.crud.DataSupport

class ShareActivity : ToolbarActivity() {
    private lateinit var shareViewModel: ShareViewModel

    /**
     * Set from CryptoSettingDao.isHidden() in onCreate. When true, friend-picker results are
     * matched to listed conversations by plain roomId only, not by cryptoRoomId.
     */
    private var isHideConversation = false

    /**
     * Holds the chosen targets. Its data list is what the send button passes to sendMessage, and
     * its size drives the count shown on that button.
     */
    val selectRecentContactAdapter = SelectRecentContactAdapter(this)

    val recentContactAdapter = RecentContactAdapter(selectRecentContactAdapter)

    private var searchFragment: ForwardSearchFragement? = null

    /**
     * Resolved on first access through the layout set in onCreate. If it is touched before
     * setContentView, the outer findViewById has nothing to return and the chained call fails.
     */
    private val selectRecyclerView: RecyclerView by lazy { findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView) }

    /**
     * Shows the selection strip and its divider only while at least one target is chosen. Every
     * handler that changes the selection calls this afterwards.
     */
    fun horizontalVisibility() {
        if (selectRecentContactAdapter.itemCount > 0) {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(true)
            findViewById<View>(R.id.line).visibility = View.VISIBLE
        } else {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(false)
            findViewById<View>(R.id.line).visibility = View.GONE
        }
    }

    private fun initData() {
        shareViewModel.getData()
    }

    private fun initObserver() {
        // Null emissions are ignored. The list is refilled in place with clear and addAll, so the
        // adapter keeps the same list object. Posting to the strip's view defers the swap and
        // redraw to that view's message queue.
        shareViewModel.dataState.observe(this, androidx.lifecycle.Observer {
            if (it != null) {
                selectRecyclerView.post {
                    recentContactAdapter.data.clear()
                    recentContactAdapter.data.addAll(it)
                    recentContactAdapter.apply {
                        notifyDataSetChanged()
                    }
                }
            }
        })
        // Every non-null result closes the screen, including states that fall into the empty else
        // branch. SUCCESS first dismisses the loading view and opens IndexActivity.
        shareViewModel.resultState.observe(this, androidx.lifecycle.Observer {
            it?.let {
                when (it.state) {
                    ShareState.SUCCESS -> {
                        dismissPromptView()
                        startActivity(Intent(this, IndexActivity::class.java))
                    }
                    ShareState.FAILED -> {
                        toast(getString(R.string.share_faile_tip))
                    }
                    ShareState.LIMIT -> {
                        toast(getString(R.string.file_big_size_tip))
                    }
                    ShareState.LIMIT_COUNT -> {
                        toast(getString(R.string.quantity_nine_limite))
                    }
                    else -> {
                    }
                }
                // Runs after every state, so a failure toast is shown while the activity finishes.
                this.finish()
            }
        })
    }

    /**
     * The search icon opens the search toolbar and adds a ForwardSearchFragement to R.id.container
     * only when none exists. Closing the search removes it and clears the reference, so the next
     * open builds a fresh instance.
     */
    private fun initSearch() {
        getSearchIcon()?.setOnClickListener {
            searchToolBackDisplay()
            if (searchFragment == null) {
                searchFragment = ForwardSearchFragement.newInstance()
                supportFragmentManager.beginTransaction().add(R.id.container, searchFragment!!, null).commit()
            }
        }
        getSearchToolbar()?.apply {
            setListener(object : SearchToolbar.SearchListener {
                override fun onSearchClosed() {
                    if (searchFragment != null) {
                        supportFragmentManager.beginTransaction().remove(searchFragment!!).commit()
                        searchFragment = null
                    }
                }

                override fun onQueryTextSubmit(query: String) {
                    SoftInputHelper.closeSoftKeyboard(findViewById<RecyclerView>(R.id.recyclerView))
                }

                override fun onSearchTextChange(text: String) {
                    searchFragment?.updateSearchQuery(text)
                }
            })
        }
    }

    private fun initializeMedia() {
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
            val imageUris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            if (imageUris != null) {
                shareViewModel.onMultipleMediaShared(imageUris)
            }
        } else if (intent.action == Intent.ACTION_SEND || intent.action == Intent.EXTRA_STREAM) {
            val mediaUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            val type = intent.type ?: "*/*"
            if (type == "text/plain") {
                val title = intent?.extras?.getString(Intent.EXTRA_SUBJECT)
                val msg = intent?.extras?.getString(Intent.EXTRA_TEXT)
                Log.e("shareApp", "title:${title}  content:${msg}")
                if (msg.isNullOrEmpty().not()) {
                    if (msg!!.startsWith("http")) {
                        // The subject becomes the title, or an empty string when absent.
                        shareViewModel.onSingleTextShared(msg, title ?: "", type)
                    } else {
                        val index = msg.indexOf("http")
                        if (index != -1) {
                            msg.subSequence(index, msg.length).toString().let {
                                Log.e("shareApp", "title:${title}  content:${it}")
                                shareViewModel.onSingleTextShared(it, title ?: "", type)
                            }
                        }

                    }

                }
            } else {
                // A missing stream URI means nothing is handed to the view model.
                if (mediaUri != null) {
                    shareViewModel.onSingleMediaShared(mediaUri, type)
                }
            }
        }
    }


    /**
     * Removes a target from the strip and, for "single" chats, drops the friend with the same
     * friend_id from friendList. The button label is read from data after the removal: with 3
     * chosen, removing one gives "Complete(2)", and removing the last restores the plain label and
     * disables the button.
     */
    fun removeChecked(conversation: Conversation?) {
        val old = selectRecentContactAdapter.data
        selectRecentContactAdapter.removeItem(conversation)
        if (conversation?.chatType == "single") {
            val realweb=conversation.friendInfo
            if(realweb!=null){
                val friendInfo =  friendList.find {
                    realweb.friend_id ==  it.friend_id
                }
                if (friendInfo != null) {
                    friendList.remove(friendInfo)
                }
            }
        }
        if (old.size > 0) {
            rightButtonClickEnable = true
            setRightButtonText(getString(R.string.Complete) + "(${old.size})")
        } else {
            this.rightButtonClickEnable = false
            setRightButtonText(getString(R.string.Complete))
        }
    }

    /**
     * Scrolls the strip to its last item so a newly appended target is visible.
     */
    fun scrollPosition() {
        val layoutManager = selectRecyclerView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPosition(selectRecentContactAdapter.itemCount - 1)
    }


    /**
     * Friends of the selected chats. onUpdateCount adds single and file-assistant chats,
     * onActivityResult adds picker results, and removeChecked removes by friend_id.
     */
    val friendList by lazy {
        arrayListOf<FriendInfo>()
    }

    override fun initView() {
        super.initView()
        initSearch()
        // The send button stays disabled until something is selected.
        this.rightButtonClickEnable = false
        // Disabling the button and showing the loading view before sendMessage stops a second tap
        // from sending again. The resultState observer then closes the screen.
        getTextRightView()?.setOnClickListener {
            val old = selectRecentContactAdapter.data
            if (old.size > 0) {
                getTextRightView()?.isEnabled = false
                showLoadingPromptView()
                shareViewModel.sendMessage(old)
            }
        }
        // Tapping a chip in the strip deselects it. The matching row in the main list is found by
        // roomId and replaced with the same object, now isSelect false, then redrawn.
        selectRecentContactAdapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(view: View, position: Int) {
                val conversation = selectRecentContactAdapter.data[position]
                removeChecked(conversation)
                conversation.isSelect = false
                val key = conversation.roomId
                val data = recentContactAdapter.data
                val index = ChatHelper.getConversationByRoomId(key, data)
                if (index != -1) {
                    recentContactAdapter.data.removeAt(index)
                    recentContactAdapter.data.add(index, conversation)
                    recentContactAdapter.notifyItemChanged(index)
                }
                horizontalVisibility()
            }
        })
        selectRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        selectRecyclerView.itemAnimator = ScaleInAnimator()
        selectRecyclerView.adapter = selectRecentContactAdapter

        // Toggles a row's membership in the strip. The contains check relies on Conversation
        // equality. The count on the button is read after addMoreData, so it includes the new
        // entry.
        recentContactAdapter.setOnUpdateCountListener(object : RecentContactAdapter.OnUpdateCountListener {
            override fun onUpdateCount(position: Int) {
                val conversation = recentContactAdapter.data[position]
                val array = selectRecentContactAdapter.data
                if (array.contains(conversation)) {
                    removeChecked(conversation)
                } else {
                    if(conversation.chatType == "single"||conversation.chatType==ConversationType.FILE_ASSISTANT.value){
                        friendList.add(conversation.friendInfo)
                    }

                    selectRecentContactAdapter.addMoreData(conversation)
                    scrollPosition()
                    rightButtonClickEnable = true
                    setRightButtonText(getString(R.string.Complete) + "(${array.size})")
                }
                horizontalVisibility()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = recentContactAdapter

        // Opens the contact picker with the friendInfo of each selected conversation that has one.
        findViewById<TextView>(R.id.tvContact).setOnClickListener {
            val arrayList = arrayListOf<FriendInfo>()
            val array = selectRecentContactAdapter.data
            if (array.isNotEmpty()) {
                array.forEach {
                    if (it.friendInfo!=null)arrayList.add(it.friendInfo)
                }
            }
            ChooseLinkFirendsActivity.start(this@ShareActivity, arrayList)
        }

        val tvGroupTitle = findViewById<TextView>(R.id.tvGroup)
        tvGroupTitle.text = getString(R.string.select_group_chat)
        // Opens the group picker with the current selection and its count. Its answer arrives in
        // onActivityResult under GROUP_REQUEST_CODE.
        findViewById<TextView>(R.id.tvGroup).setOnClickListener {
            ForwardGroupActivity.start(
              this@ShareActivity,
              selectRecentContactAdapter.data as ArrayList<Conversation>,
              selectRecentContactAdapter.itemCount, false, true
            )
        }

    }


    /**
     * Reloads the conversation with this roomid from the LitePal database, marks it selected and
     * puts it in the main list at the same index. Nothing changes if the row is not stored or not
     * currently listed.
     */
    fun selectItemByFriend(roomId: String, isChecked: Boolean = false) {
        val data = recentContactAdapter.data
        val conversation = DataSupport.where("roomid=?", roomId).findFirst(Conversation::class.java)
        if (conversation != null) {
            val index = ChatHelper.getConversationByRoomId(roomId, data)
            if (index != -1) {
                conversation.isSelect = true
                recentContactAdapter.data.removeAt(index)
                recentContactAdapter.data.add(index, conversation)
                recentContactAdapter.notifyItemChanged(index)
            }
        }
    }

    /**
     * Only OK results carrying a "result" extra are handled. The group request code delivers
     * Conversations, and any other request code is read as a list of FriendInfo from the contact
     * picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("result")) {
            if (requestCode == ForwardGroupActivity.GROUP_REQUEST_CODE) {
                val result = data.getSerializableExtra("result") as ArrayList<Conversation>
                selectRecentContactAdapter.addData(result)
                // Group picks are appended to the strip, and any listed row with the same roomId
                // is flagged selected.
                result.forEach {
                    val find = recentContactAdapter.data.firstOrNull { c->
                        c.roomId==it.roomId
                    }
                    find?.let {c->
                        c.isSelect=true
                    }
                }
            } else {
                val result = data.getSerializableExtra("result") as ArrayList<FriendInfo>
                result.forEach {
                    var friendRoomId: String? = it.roomId
                    val recentContact: Conversation?
                    if (isHideConversation) {
                        recentContact=recentContactAdapter.data.firstOrNull { data->
                            it.roomId ==data.roomId
                        }
                        if (recentContact == null) {
                            friendRoomId = it.roomId
                        }
                    }else{
                        recentContact=recentContactAdapter.data.firstOrNull { data->
                            it.roomId ==data.roomId || it.cryptoRoomId ==data.roomId
                        }
                        if (recentContact == null) {
                            friendRoomId = it.roomId
                        } else if (recentContact.roomId == it.cryptoRoomId) {
                            recentContact.encrypted = true
                        }
                    }

                    // A friend with no listed conversation gets a new, unencrypted single-chat
                    // Conversation built from the friend's roomId, avatar and showname, already
                    // selected.
                    if (null == recentContact) {
                        val newContact = Conversation().apply {
                            roomId = friendRoomId
                            avatar = it.avatar
                            chatType = ConversationType.SINGLE_CHAT.value
                            name = it.showname
                            encrypted = false
                            isSelect = true
                        }
                        selectRecentContactAdapter.addNewData(newContact)
                    } else {
                        recentContact.isSelect=true
                        selectRecentContactAdapter.addNewData(recentContact)
                    }
                    friendList.add(it)
                    // Swaps the listed row for the stored copy found by the plain roomId, flagged
                    // selected.
                    selectItemByFriend(it.roomId)
                }
            }
            // After either branch, the strip scrolls to its end, the whole list redraws, and the
            // button is enabled with the strip's item count.
            scrollPosition()
            recentContactAdapter.apply {
                notifyDataSetChanged()
            }
            rightButtonClickEnable = true
            setRightButtonText("${getString(R.string.Complete)}(${selectRecentContactAdapter.itemCount})")
            horizontalVisibility()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without stored personal info, the activity opens the login screen and finishes without
        // setting up the layout or the view model.
        if (AppSharePre.getPersonalInfo() == null) {
            startActivity(LoginActivity::class.java)
            finish()
        } else {
            setContentView(R.layout.activity_link2)
            title = getString(R.string.share_to)
            isHideConversation = CryptoSettingDao.isHidden()
            // The view model must exist before initializeMedia, which hands it the shared content.
            // Observers are attached before getData so the loaded list is received.
            shareViewModel = ViewModelProviders.of(this, ViewModelFactory()).get(ShareViewModel::class.java)
            initializeMedia()
            initObserver()
            initData()
        }

    }


}
