/*
 * Lets the user pick contacts from the local friend list and hands back only the ones newly
 * picked. The caller passes preselected friends through start, and initView reads them and builds
 * the Complete button. initData wires an indexed, searchable friend list and a horizontal strip of
 * chosen members, then loadData reads the database off the UI thread and selects the preselected
 * friends on the UI thread. Selection lives in three structures kept in step: checkList of ids,
 * the members map and horizontalList behind the strip. select, removeChecked, removeItem and
 * removeMyMemberItem update them together.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.annimon.stream.function.Predicate

import com.evnovik.im.R
import com.evnovik.im.adapter.CryptoFriendListAdapter
import com.evnovik.im.adapter.MemberHorizontalAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.listener.OnUpdateFriendListener
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.SelectLinearLayout
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.model.MyMemberBean
import com.evnovik.im.core.model.UserInfo

import org.litepal.crud.DataSupport

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

class ChooseLinkFirendsActivity : BaseToolbarActivity() {
    /**
     * friend_id of every selected friend, with no duplicates kept by select's toggle; its size is
     * the count shown on the Complete button.
     */
    private val checkList = ArrayList<String>()
    private var addMemberAdapter: CryptoFriendListAdapter? = null  // 好友列表适配器
    private val selectRecyclerView: RecyclerView by lazy { findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView) } // 已选择好友列表
    private var memberHorizontalAdapter: MemberHorizontalAdapter? = null  // 已选择好友适配器
    /**
     * Keyed by friend_id; select adds an entry and removeMyMemberItem drops it.
     */
    private val members = HashMap<String, MyMemberBean>() // 已选择好友数据
    private var mList: List<FriendInfo> = ArrayList()  // 好友列表数据
    private val horizontalList = ArrayList<FriendInfo>() // 已选择好友列表数据
    /**
     * Preselected friends; neither list lets the user deselect any of them.
     */
    var friends: List<FriendInfo>? = null  // 默认选择的好友列表
    private var userInfo: UserInfo? = null  // 当前登录用户信息


    override fun initView() {

        if (intent.extras?.containsKey(FRIEND_KEY) == true) {
            friends = intent.getSerializableExtra(FRIEND_KEY) as ArrayList<FriendInfo>
        }
        title = getString(R.string.select_from_contacts)
        // Complete stays disabled until select adds the first id.
        setRightButtonClickEnable(false)
        setRightText(getString(R.string.Complete))
        textRightView?.setOnClickListener {
            // An empty strip finishes without calling setResult.
            if (memberHorizontalAdapter?.data.isNullOrEmpty()) {
                finish()
            } else {
                val result = ArrayList<FriendInfo>()
                //目的是finish之后，只传递新增的群成员过去
                if (friends.isNullOrEmpty()) {
                    result.addAll(memberHorizontalAdapter!!.data!!)
                } else {
                    // Returns only strip entries whose friend_id is not preselected; for example,
                    // preselected A and B with a strip of A, B and C returns just C.
                    memberHorizontalAdapter?.data?.forEach { friender ->
                        if (friends?.any { it.friend_id == friender.friend_id } != true) {
                            result.add(friender)
                        }
                    }
                }

                val intent = Intent()
                // The list goes back as a Serializable extra under "result" with RESULT_OK.
                intent.putExtra("result", result)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        userInfo = AppSharePre.getPersonalInfo()
        initData()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_linkman)
        initSearch()
    }

    private fun initData() {
        addMemberAdapter = CryptoFriendListAdapter(false)
        val indexLayout = findViewById<IndexableLayout>(R.id.indexLayout)
        indexLayout.setLayoutManager(LinearLayoutManager(indexLayout.context))
        indexLayout.setCompareMode(IndexableLayout.MODE_NONE)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.themeColor)
        indexLayout.setAdapter(addMemberAdapter)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        memberHorizontalAdapter = MemberHorizontalAdapter(this)
        selectRecyclerView.layoutManager = layoutManager
        selectRecyclerView.itemAnimator = ScaleInAnimator()
        selectRecyclerView.adapter = memberHorizontalAdapter
        memberHorizontalAdapter?.data = horizontalList
        loadData(layoutManager)
        // Checkbox changes in the friend list arrive here one friend at a time and toggle through
        // select.
        addMemberAdapter?.setOnUpdateCountListener(object : OnUpdateFriendListener {
            override fun onUpdateCount(frindInfo: FriendInfo) {
                select(listOf(frindInfo), layoutManager)
            }
        })
        addMemberAdapter?.setOnItemContentClickListener(ItemContentClickListener(addMemberAdapter!!, this, layoutManager))
        // Tapping a chip in the strip removes that friend from every selection structure and
        // unchecks its row, unless the friend was preselected.
        memberHorizontalAdapter?.setOnItemClickListener { view, position ->
            val item = horizontalList[position]
            //判断已存在的群不能删
            val conilinkman = friends
            val selectId = item.friend_id
            if (!conilinkman.isNullOrEmpty()) {
                conilinkman.forEach {
                    // A preselected friend leaves the handler at once, so its chip stays and the
                    // strip visibility is not recomputed.
                    if (it.friend_id == selectId) return@setOnItemClickListener
                }
                if (checkList.contains(item.friend_id)) {
                    removeChecked(selectId)
                    // Finds the row by FriendInfo equality; when the row is found, its checkbox is
                    // cleared through removeCheck.
                    val indexOf = addMemberAdapter?.items?.indexOf(item)
                    if (indexOf != -1) addMemberAdapter?.removeCheck(indexOf!!)
                    removeItem(item)
                    removeMyMemberItem(selectId)
                }
            } else {
                if (checkList.contains(item.friend_id)) {
                    removeChecked(selectId)
                    val indexOf = addMemberAdapter?.items?.indexOf(item)
                    if (indexOf != -1) addMemberAdapter?.removeCheck(indexOf!!)
                    removeItem(item)
                    removeMyMemberItem(selectId)
                }
            }
            horizontalVisibility()
        }
        setSubTitle()
    }

    private fun removeMyMemberItem(selectId: String) {
        if (members.containsKey(selectId)) members.remove(selectId)
    }

    private fun removeItem(item: FriendInfo) {
        // Looks up by equality and notifies only the removed position, so the chip animates out
        // with ScaleInAnimator.
        val indexOf = horizontalList.indexOf(item)
        if (indexOf != -1) {
            horizontalList.removeAt(indexOf)
            memberHorizontalAdapter?.notifyItemRemoved(indexOf)
        }
    }

    private fun loadData(manager: LinearLayoutManager) {
        showLoadingPromptView()
        doAsync {
            // Only friends whose delflag and blacklistFlag are both stored as "false" are listed.
            mList = DataSupport.where("delflag=? and blacklistFlag=?", "false", "false").find(FriendInfo::class.java)
            mList = DataHelper.sortByFriends(mList)
            // Drops friends with a null or empty uid, so they can't be picked.
            mList = Stream.of(mList).filter(NonEmptyUidFilter.instance).toList()
            if (!friends.isNullOrEmpty()) {
                friends?.forEach { mFriend ->
                    mList.firstOrNull { it.friend_id == mFriend?.friend_id }?.let { it.isSelect = !it.isSelect }
                }
            }
            runOnUiThread {
                dismissPromptView()
                addMemberAdapter?.suggestList = mList
                addMemberAdapter?.datas = mList
                addMemberAdapter?.notifyDataSetChanged()
                if (!friends.isNullOrEmpty()) {
                    // Adds each preselected friend to checkList and the strip when checkList
                    // doesn't hold its id yet, so the strip opens already filled.
                    select(friends, manager)
                }
            }
        }
    }

    /**
     * Toggles each friend by id: a present id is removed from checkList, the strip and members,
     * and an absent one is added to all three. Calling select([A]) twice leaves A unselected.
     */
    private fun select(current: List<FriendInfo>?, manager: LinearLayoutManager) {
        current?.forEach { item ->
            val linkManId = item.friend_id
            if (checkList.contains(linkManId)) {
                removeChecked(linkManId)
                removeItem(item)
                removeMyMemberItem(linkManId)
            } else {
                checkList.add(linkManId)
                val member = MyMemberBean()
                member.name = item.name
                member.avatar = item.avatar
                member.userId = item.friend_id
                members[linkManId] = member
                setRightButtonClickEnable(true)
                // For example, three selected ids give the label Complete(3).
                setRightText("${getString(R.string.Complete)}(${checkList.size})")
                memberHorizontalAdapter?.addMoreData(item)
                // Scrolls the strip to its last chip, the one just added; with no adapter it falls
                // back to position 0.
                manager.scrollToPosition(memberHorizontalAdapter?.itemCount?.minus(1) ?: 0)
            }
            horizontalVisibility()
        }
    }

    private fun setSubTitle() {
    }

    /**
     * The selection bar is shown only while the strip holds at least one chip.
     */
    private fun horizontalVisibility() {
        val c = memberHorizontalAdapter?.itemCount ?: 0
        findViewById<SelectLinearLayout>(R.id.selectLayout)?.display(c > 0)
        setSubTitle()
    }

    /**
     * Stateless predicate for the annimon Stream filter in loadData.
     */
    private class NonEmptyUidFilter : Predicate<FriendInfo> {

        override fun test(value: FriendInfo): Boolean {
            return !value.uid.isNullOrEmpty()
        }

        companion object {

            /**
             * One shared instance is enough because test reads nothing but its argument.
             */
            val instance = NonEmptyUidFilter()
        }
    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String?) {
                // Search text goes to the friend adapter's Filter, which narrows the visible rows.
                addMemberAdapter?.filter?.filter(text)
            }

            override fun onSearchClosed() {
            }

            override fun onQueryTextSubmit(query: String?) {
            }
        })
    }

    /**
     * Only updates checkList and the button; callers must also remove the strip chip and the
     * members entry. An empty checkList disables Complete and drops the count.
     */
    fun removeChecked(targetId: String) {
        checkList.remove(targetId)
        if (checkList.size > 0) {
            setRightButtonClickEnable(true)
            setRightText("${getString(R.string.Complete)}(${checkList.size})")
        } else {
            setRightButtonClickEnable(false)
            setRightText(getString(R.string.Complete))
        }
    }

    private fun setRightText(str: String) {
        setRightButtonText(str)
    }

    /**
     * Handles taps on a friend row; each non-preselected row passes its checkbox to the adapter's
     * sendEvent, which reports back through onUpdateCount.
     */
    private class ItemContentClickListener(
        private val adapter: CryptoFriendListAdapter,
        private val activity: ChooseLinkFirendsActivity,
        manager: LinearLayoutManager
    ) : IndexableAdapter.OnItemContentClickListener<FriendInfo> {
        override fun onItemClick(currentView: View, originalPosition: Int, currentPosition: Int, entity: FriendInfo) {
            val check = currentView.findViewById<View>(com.rendara.bluebean.R.id.cbToggle) as CheckBox
            if (activity.friends.isNullOrEmpty()) {
                adapter.sendEvent(currentView.findViewById<View>(com.rendara.bluebean.R.id.cbToggle) as CheckBox, entity)
            } else {
                val contains = activity.friends?.any { it.friend_id == entity.friend_id }
                // A preselected friend's checkbox is set back to checked, so the tap can't untick
                // it.
                if (contains != true) adapter.sendEvent(currentView.findViewById<View>(com.rendara.bluebean.R.id.cbToggle) as CheckBox, entity) else check.isChecked = true
            }
        }
    }

    companion object {
        private const val FRIEND_KEY = "is_friend"
        private const val IS_THOUSANDS_KEY = "is_thousands"
        /**
         * Opens the picker for a result with request code 100, passing the already chosen friends
         * and is_thousands set to false.
         */
        fun start(context: Activity, friendInfo: ArrayList<FriendInfo>) {
            val intent = Intent(context, ChooseLinkFirendsActivity::class.java)
            intent.putExtra(IS_THOUSANDS_KEY, false)
            intent.putExtra(FRIEND_KEY, friendInfo)
            context.startActivityForResult(intent, 100)
        }
    }
}
