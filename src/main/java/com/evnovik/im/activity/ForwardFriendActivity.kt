/*
 * Lets the user pick friends from the contact list, sorted by sortName, and returns the picks to
 * the caller. Friends chosen earlier arrive in the intent and are flagged in initView. Each tap on
 * a row toggles that friend in a horizontal strip, and each tap on the strip removes the friend
 * again. The right toolbar button shows the strip size plus the earlier-chosen count, and it
 * returns the strip contents as "result". Both lazy adapters attach themselves to views from
 * activity_forward_link, so they must not be touched before setContentView runs in onCreate.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.ForwardFriendAdapter
import com.evnovik.im.adapter.SelectFriendAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.widget.SelectLinearLayout
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.model.MessageEvent
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ForwardFriendActivity : BaseToolbarActivity() {

    companion object {
        private const val FRIEND_LIST_KEY = "friend_list"
        private const val SELECT_COUNT = "select_count"
        /**
         * Opens the screen for a result with request code 100. The caller reads the "result" extra
         * in onActivityResult.
         */
        fun start(context: Activity, list: ArrayList<FriendInfo>,selectCount: Int) {
            context.startActivityForResult(Intent(context, ForwardFriendActivity::class.java).putExtra(FRIEND_LIST_KEY, list).putExtra(SELECT_COUNT, selectCount),
                100)
        }
    }

    /**
     * Friends chosen before this screen opened. It stays null until initView reads it from the
     * intent, and its size is added to every count shown on the button.
     */
    private var arrayList: ArrayList<FriendInfo>? = null


    private val adapter: ForwardFriendAdapter by lazy {
        ForwardFriendAdapter(this, selectAdapter).also { adapter ->

            adapter.setOnUpdateCountListener(object : ForwardFriendAdapter.OnUpdateCountListener {
                // A tap on a row toggles that friend. A friend already in the strip is removed
                // through removeChecked. Otherwise the friend is appended and the strip scrolls to
                // the end so the new chip is visible.
                override fun onUpdateCount(position: Int) {
                    val model = adapter.data[position] as FriendInfo

                    val items = selectAdapter.data
                    if (items.contains(model)) {
                        removeChecked(model)
                    } else {
                        selectAdapter.addMoreData(model)
                        (selectRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(selectAdapter.itemCount - 1)
                        setRightButtonClickEnable(true)
                        setRightButtonText(getString(R.string.Complete) + "(" + (items.size+(arrayList?.size?:0)) + ")")
                    }
                    horizontalVisibility()
                }

            })

            // The main list is wired on the first access to adapter. That access needs the layout
            // to be inflated, or findViewById returns null.
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
            //优化RecyclerView
            findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        }
    }

    /**
     * Removes a friend from the strip and refreshes the button. For example, with 1 friend left in
     * the strip and 2 earlier picks, the button reads "Complete(3)". When both counts are 0,
     * gone() disables the button.
     */
    fun removeChecked(model: FriendInfo) {
        val items = selectAdapter.data
        selectAdapter.removeItem(model)
        val data = items.size + (arrayList?.size?:0)
        if (data > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + data + ")")
        } else {
            gone()
        }
    }

    /**
     * Hides the divider and resets the button to the plain, disabled "Complete" label.
     */
    private fun gone() {
        findViewById<View>(R.id.line).visibility = View.GONE
        setRightButtonClickEnable(false)
        setRightButtonText(getString(R.string.Complete))
    }

    private val selectRecyclerView: RecyclerView by lazy {
        findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView)
    }

    private val selectAdapter by lazy {
        SelectFriendAdapter(this).also { adapter ->
            adapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
                override fun onClicked(view: View, position: Int) {
                    val model = adapter.data[position] as FriendInfo
                    removeChecked(model)
                    model.isSelect = false
                    // The selected flag is cleared first so the redrawn row shows the friend as
                    // unchecked. The row is found with indexOf on the main list.
                    this@ForwardFriendActivity.adapter.notifyItemChanged(this@ForwardFriendActivity.adapter.data.indexOf(model))
                    horizontalVisibility()
                }
            })

            selectRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            //优化RecyclerView
            selectRecyclerView.setHasFixedSize(true)
            selectRecyclerView.itemAnimator = ScaleInAnimator()

            selectRecyclerView.adapter = adapter
        }

    }

    /**
     * Shows the strip and its divider only while the strip holds at least one friend.
     */
    internal fun horizontalVisibility() {
        if (selectAdapter.itemCount > 0) {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(true)
            findViewById<View>(R.id.line).visibility = View.VISIBLE
        } else {
            findViewById<SelectLinearLayout>(R.id.selectLayout).display(false)
            findViewById<View>(R.id.line).visibility = View.GONE
        }
    }

    override fun initView() {
        super.initView()

        // The cast does not allow null, so the extra must always be supplied, as start does.
        arrayList = intent.getSerializableExtra(FRIEND_LIST_KEY) as ArrayList<FriendInfo>
        var selectCount = intent.getIntExtra(SELECT_COUNT, 0)
        adapter.setSelectSize(selectCount)

        val friendList = DataHelper.getFriendInfoList()?.clone() as ArrayList<FriendInfo>?
        val list = friendList?.sortedBy { it.sortName }
        // Clears flags left on the friend objects, so only the friends in arrayList start out
        // selected.
        val choose = list?.filter { it.isEnable || it.isSelect }
        choose?.forEach {
            it.isEnable = false
            it.isSelect = false
        }

        setRightButtonClickEnable(false)
        arrayList?.forEach {
            // Matches earlier picks to the list by friend_id. For example, 3 matches set the
            // button to "Complete(3)".
            val friendInfo = list?.find { f -> it.friend_id == f.friend_id }
            friendInfo?.apply {
                isSelect = true
                isEnable = true
                setRightButtonClickEnable(true)
                setRightButtonText(getString(R.string.Complete) + "(" + (arrayList?.size) + ")")
            }
        }

        adapter.setData(list)


        findViewById<TextView>(R.id.tvContact).visibility = View.GONE

        // Returns only the strip contents. Friends present only in arrayList are not added to the
        // result.
        textRightView?.setOnClickListener {
            val intent = Intent()
            intent.putExtra("result", selectAdapter.data as ArrayList<FriendInfo>)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward_link)
        setTitle(getString(R.string.select_from_contacts))
        // The registration is paired with unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread. It acts only on events with target "forwardActivity" and behavior
     * "toastSendMessage", and ignores all other events.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "forwardActivity") {
            when (behavior) {
                "toastSendMessage" -> toast(messageEvent.content)
            }
        }
    }
}
