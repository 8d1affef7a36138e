/*
 * Lets the user pick friends or groups to share to, then returns the picks to the calling
 * activity. A caller launches it through start with a type and the lists already chosen. The
 * matching list is copied into horizontalList and shown as a horizontal strip of chips, while the
 * full contact or group list loads asynchronously into an indexed list. Ticking a row or tapping a
 * chip goes through the listeners set in initFriendsData or initGroupData, which keep checkList,
 * horizontalList, members and the Complete button count in step. Complete returns horizontalList
 * with RESULT_OK, and back finishes without setting a result.
 */
package com.rendara.bluebean

import adapter.CryptoFriendListAdapter
import adapter.trends.ChooseShareToHorizontalAdapter
import adapter.trends.TrendsAddGroupAdapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import base.BaseToolbarActivity

import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.listener.OnUpdateFriendListener
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.common.widget.SelectLinearLayout
import com.rendara.aillo.common.widget.WrapContentLinearLayoutManager
import com.rendara.aillo.common.widget.index.IndexableAdapter
import com.rendara.aillo.common.widget.index.IndexableLayout
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.model.MyMemberBean

import helper.DataHelper

import java.io.Serializable

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class TrendsChooseShareToActivity : BaseToolbarActivity() {
    /**
     * Looked up lazily inside the selectLayout container, so it is first resolved in initData,
     * after setContentView has run.
     */
    private val selectRecyclerView: RecyclerView by lazy { findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView) }
    //选中的id容器
    internal val checkList = ArrayList<String>()


    private var horizontalLinearLayout: LinearLayoutManager? = null
    private var linearLayoutManager: WrapContentLinearLayoutManager? = null

    private val memberHorizontalAdapter: ChooseShareToHorizontalAdapter by lazy { ChooseShareToHorizontalAdapter(this@TrendsChooseShareToActivity) }
    /**
     * Holds the selected entries shown as chips and is also the payload returned on Complete. Chip
     * positions are read back as indexes into this list, so its order must match the chip
     * adapter's items.
     */
    internal val horizontalList: java.util.ArrayList<MyMemberBean> by lazy { arrayListOf<MyMemberBean>() }
    internal val addMemberAdapter: CryptoFriendListAdapter by lazy { CryptoFriendListAdapter() }
    private val trendsAddGroupAdapter: TrendsAddGroupAdapter by lazy { TrendsAddGroupAdapter() }
    /**
     * Holds the selected entries keyed by id. An entry is added on select and removed together
     * with its checkList entry.
     */
    private val members = HashMap<String, MyMemberBean>()
    /**
     * Read from the launching intent. Only FRIEND is checked explicitly, so any other value takes
     * the group path everywhere.
     */
    private val adapterType: String by lazy { intent.getStringExtra("type") } //选择类型类型
    companion object {
        const val FRIEND = "friend"
        const val GROUP = "group"
        /**
         * Starts for a result with request code 0. Both lists are cast to Serializable and always
         * sent, but only the one matching type is read back, in initFriendsData or initGroupData.
         */
        fun start(context: Activity, type: String,selectGroupList: MutableList<out MyMemberBean>,selectFriendList: MutableList<out MyMemberBean>) {
            context.startActivityForResult(Intent(context, TrendsChooseShareToActivity::class.java).putExtra("type", type).putExtra("selectGroupList",selectGroupList as Serializable).putExtra("selectFriendList",selectFriendList as Serializable),0)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_linkman)
        initSearch()
    }

    private fun initSearch() {
        searchIconOpen()
        val toolbar = searchToolbar
        toolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String?) {
                // Search text goes to whichever adapter the index layout was given, chosen by the
                // same type check used in initData.
                if (adapterType.equals(FRIEND)) {
                    addMemberAdapter?.filter?.filter(text)
                } else {
                    trendsAddGroupAdapter?.filter?.filter(text)
                }
            }

            override fun onQueryTextSubmit(text: String?) {
            }

            override fun onSearchClosed() {
            }

        })
    }

    override fun initView() {

        // The title and the list header both follow the type, so a single layout serves both
        // friend and group selection.
        if(adapterType.equals(FRIEND)){
            setTitle(getString(R.string.select_contact))
            findViewById<TextView>(R.id.tv_title).text = getString(R.string.contact)
        }else{
            setTitle(getString(R.string.select_group))
            findViewById<TextView>(R.id.tv_title).text = getString(R.string.group)
        }
        // Complete starts disabled. A toggle listener enables it with a count once the first item
        // is ticked, and removeChecked disables it again when checkList becomes empty.
        setRightButtonClickEnable(false)
        setRightButtonText(getString(R.string.Complete))



        textRightView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The result carries the type so the caller can tell which key holds the list:
                // friendList for FRIEND, groupList otherwise.
                var intent =Intent()
                intent.putExtra("type",adapterType)
                if(adapterType.equals(FRIEND)){
                    intent.putExtra("friendList",horizontalList)
                }else{
                    intent.putExtra("groupList",horizontalList)
                }
                setResult(Activity.RESULT_OK,intent)
                finish()
            }
        })
        initData()
    }
    private fun initData() {
        linearLayoutManager = WrapContentLinearLayoutManager(this@TrendsChooseShareToActivity)
        linearLayoutManager?.orientation = LinearLayoutManager.VERTICAL


        horizontalLinearLayout = LinearLayoutManager(this@TrendsChooseShareToActivity, LinearLayoutManager.HORIZONTAL, false)
        selectRecyclerView.layoutManager = horizontalLinearLayout
        // ScaleInAnimator animates the chips as addNewData inserts them and removeItem removes
        // them.
        selectRecyclerView.itemAnimator = ScaleInAnimator()
        selectRecyclerView.adapter = memberHorizontalAdapter
        if(adapterType.equals(FRIEND)){
            initFriendsData()
        }else{
            initGroupData()
        }

    }
    /**
     * 设置好友数据
     */
    private fun initFriendsData() {
        // Chips preselected by the caller appear at once, but their ids reach checkList only when
        // the async load below matches them. Until then, tapping such a chip changes nothing.
        horizontalList.addAll(intent.getSerializableExtra("selectFriendList") as MutableList<MyMemberBean>)
        memberHorizontalAdapter?.setData(horizontalList)
        horizontalVisibility()

        val indexLayout = findViewById<IndexableLayout>(R.id.indexLayout)
        indexLayout.setLayoutManager(LinearLayoutManager(indexLayout.context))
        indexLayout.setCompareMode(2)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
        indexLayout.setAdapter(addMemberAdapter)
        // Runs on each toggle of a friend row. A new id is added to checkList, wrapped in a
        // MyMemberBean, inserted as a chip, and the strip scrolls to the start. An id already
        // present is removed from checkList, horizontalList and members instead. Example: with two
        // ids checked, ticking a third sets the button to Complete(3).
        addMemberAdapter?.setOnUpdateCountListener(object : OnUpdateFriendListener {
            override fun onUpdateCount(frindInfo: FriendInfo) {
                val friendId = frindInfo.friend_id
                if (!checkList.contains(friendId)) {
                    checkList.add(friendId)
                    val myMember = MyMemberBean()
                    myMember.name = frindInfo.name
                    myMember.avatar = frindInfo.avatar
                    myMember.userId = frindInfo.friend_id
                    members[friendId] = myMember
                    setRightButtonClickEnable(true)
                    setRightButtonText("${getString(R.string.Complete)}(${checkList.size})")
                    memberHorizontalAdapter?.addNewData(myMember)
                    horizontalLinearLayout?.scrollToPosition(0)
                } else {
                    removeChecked(friendId)
                    removeItem(friendId)
                    removeMyMemberItem(friendId)
                }
                horizontalVisibility()
            }
        })
        // A tap anywhere on a row hands that row's checkbox and entity to the adapter's sendEvent
        // instead of toggling anything here.
        addMemberAdapter?.setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<FriendInfo> {
            override fun onItemClick(currentView: View, indexPath: Int, contentPath: Int, entity: FriendInfo) {
                val checkBox = currentView.findViewById<CheckBox>(R.id.cbToggle)
                addMemberAdapter?.sendEvent(checkBox, entity)
            }
        })

        // Tapping a chip deselects it. Its id leaves checkList, the last row in mDatas with that
        // friend_id has its check cleared through removeCheck, and the chip and member entry are
        // dropped. A chip whose id is not in checkList is left as it is.
        memberHorizontalAdapter?.setOnItemClickListener { view, position ->
            val userId = horizontalList[position].userId
            if (checkList.contains(userId)) {
                removeChecked(userId)
                val datas = addMemberAdapter?.mDatas
                var temp = -1
                datas?.forEachIndexed { index, friendInfo ->
                    if (friendInfo.friend_id == userId) {
                        temp = index
                    }
                }
                if (temp != -1) {
                    addMemberAdapter?.removeCheck(temp)
                }
                removeItem(userId)
                removeMyMemberItem(userId)
            }
            horizontalVisibility()
        }


        showLoadingPromptView()
        doAsync {
            // Off the UI thread, loads friends that are neither deleted nor blacklisted, excluding
            // one fixed roomId, and sorts them. The results are then posted back with
            // runOnUiThread.
            val findFriends: List<FriendInfo> = DataSupport.where("delflag=? and blacklistFlag=? and roomId !=?", "false", "false", "100008").find(FriendInfo::class.java)
            val sortedList = DataHelper.sortByFriends(findFriends)
            runOnUiThread {
                dismissPromptView()
                // Every loaded friend that matches a preselected chip is marked isSelect and its
                // id added to checkList. The check compares every friend against every chip.
                for (i in sortedList.indices) {
                    horizontalList.forEach {
                        val userId = it.userId
                        if (userId == sortedList[i].friend_id) {
                            sortedList[i].isSelect = true
                            checkList.add(sortedList[i].friend_id)
                        }
                    }
                }
                // The same sorted list is passed as both the suggestion list and the data set, and
                // then the whole adapter is redrawn.
                addMemberAdapter?.setSuggestList(sortedList)
                addMemberAdapter?.setDatas(sortedList)
                addMemberAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * 设置群组数据
     */
    private fun initGroupData() {
        // Follows the same preselection flow as initFriendsData, with roomId as the id.
        horizontalList.addAll(intent.getSerializableExtra("selectGroupList") as MutableList<MyMemberBean>)
        memberHorizontalAdapter?.setData(horizontalList)
        horizontalVisibility()
        val indexLayout = findViewById<IndexableLayout>(R.id.indexLayout)
        indexLayout.setLayoutManager(LinearLayoutManager(indexLayout.context))
        indexLayout.setCompareMode(2)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
        indexLayout.setAdapter(trendsAddGroupAdapter)
        // Group version of the friend toggle listener, keyed by roomId and driving the same
        // counter, chip and button updates.
        trendsAddGroupAdapter?.setOnUpdateCountListener(object : TrendsAddGroupAdapter.OnUpdateGroupListener {
            override fun onUpdateCount(groupInfo: GroupInfo) {
                val roomId = groupInfo.roomId
                if (!checkList.contains(roomId)) {
                    checkList.add(roomId)
                    val myMember = MyMemberBean()
                    myMember.name = groupInfo.name
                    myMember.avatar = groupInfo.avatar
                    myMember.userId = groupInfo.roomId
                    members[roomId] = myMember
                    setRightButtonClickEnable(true)
                    setRightButtonText("${getString(R.string.Complete)}(${checkList.size})")
                    memberHorizontalAdapter?.addNewData(myMember)
                    horizontalLinearLayout?.scrollToPosition(0)
                } else {
                    removeChecked(roomId)
                    removeItem(roomId)
                    removeMyMemberItem(roomId)
                }
                horizontalVisibility()
            }
        })
        trendsAddGroupAdapter?.setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<GroupInfo> {
            override fun onItemClick(currentView: View, indexPath: Int, contentPath: Int, entity: GroupInfo) {
                val checkBox = currentView.findViewById<CheckBox>(R.id.cbToggle)
                trendsAddGroupAdapter?.sendEvent(checkBox, entity)
            }
        })

        // Chip tap for groups, which finds the row index in mDatas by roomId.
        memberHorizontalAdapter?.setOnItemClickListener { view, position ->
            val userId = horizontalList[position].userId
            if (checkList.contains(userId)) {
                removeChecked(userId)
                val datas = trendsAddGroupAdapter?.mDatas
                var temp = -1
                datas?.forEachIndexed { index, groupInfo ->
                    if (groupInfo.roomId == userId) {
                        temp = index
                    }
                }
                if (temp != -1) {
                    trendsAddGroupAdapter?.removeCheck(temp)
                }
                removeItem(userId)
                removeMyMemberItem(userId)
            }
            horizontalVisibility()
        }


        showLoadingPromptView()
        // Loads every GroupInfo with no filter. The callback is typed generically, so each element
        // is cast to GroupInfo and the list to MutableList<GroupInfo> before use.
        DataSupport.findAllAsync(GroupInfo::class.java).listen(object: FindMultiCallback{
            override fun <T: Any?>onFinish(t: List<T>) {
                dismissPromptView()
                for (i in t.indices) {
                    horizontalList.forEach {
                        val userId = it.userId
                        if (userId == (t[i] as GroupInfo).roomId) {
                            (t[i] as GroupInfo).isSelect = true
                            checkList.add((t[i] as GroupInfo).roomId)
                        }
                    }
                }
                trendsAddGroupAdapter?.setSuggestList(t as MutableList<GroupInfo>)
                trendsAddGroupAdapter?.setDatas(t as MutableList<GroupInfo>)
                trendsAddGroupAdapter?.notifyDataSetChanged()
            }
        })
    }
    /**
     * Shows the chip strip when the chip adapter has at least one item and hides it otherwise. It
     * is called after every add, every removal and the initial fill.
     */
    private fun horizontalVisibility() {
        val size = memberHorizontalAdapter?.itemCount ?: 0
        val selectLayout = findViewById<SelectLinearLayout>(R.id.selectLayout)
        if (selectLayout != null) {
            if (size > 0) {
                selectLayout.display(true)
            } else {
                selectLayout.display(false)
            }
        }
    }
    /**
     * ArrayList.remove drops only the first occurrence of targetId. If the list is still
     * non-empty, the button stays enabled with the new count, so going from 3 to 2 gives
     * Complete(2). If the list is empty, the button is disabled and gets the plain label back.
     */
    fun removeChecked(targetId: String) {
        checkList.remove(targetId)
        if (checkList.size > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText("${getString(R.string.Complete)}(${checkList.size})")
        } else {
            setRightButtonClickEnable(false)
            setRightButtonText(getString(R.string.Complete))
        }
    }
    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED and no list.
     */
    override fun onBackPressed() {
       finish()
    }
    private fun removeMyMemberItem(targetId: String) {
        if (members.containsKey(targetId)) {
            members.remove(targetId)
        }

    }

    /**
     * Finds the last chip whose userId equals s, removes it from horizontalList, and notifies the
     * chip adapter at that same index. If nothing matches, nothing changes.
     */
    private fun removeItem(s: String) {
        var temp = -1
        horizontalList.forEachIndexed { index, myMemberBean ->
            if (myMemberBean.userId == s) {
                temp = index
            }
        }
        if (temp != -1) {
            horizontalList.removeAt(temp)
            memberHorizontalAdapter?.notifyItemRemoved(temp)
        }
    }
}
