/*
 * Lets the user pick friends or groups to share to and hands the picks back to the calling
 * activity. The start helper launches it for a result, passing a type plus the already chosen
 * groups and friends, and the type picks the friend or group branch. Each branch seeds a
 * horizontal strip of chosen items from those extras and fills an indexed list from the LitePal
 * database. The selection lives in three places kept in step: checkList holds chosen ids and
 * drives the Complete button's count, horizontalList backs the strip, and members maps id to bean.
 * Tapping a list row toggles a pick, tapping a strip item drops it, and Complete returns
 * horizontalList.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.CryptoFriendListAdapter
import com.evnovik.im.adapter.trends.ChooseShareToHorizontalAdapter
import com.evnovik.im.adapter.trends.TrendsAddGroupAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.listener.OnUpdateFriendListener
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.SelectLinearLayout
import com.evnovik.im.common.widget.WrapContentLinearLayoutManager
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.model.MyMemberBean
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class TrendsChooseShareToActivity : BaseToolbarActivity() {
    private val selectRecyclerView: RecyclerView by lazy {
        findViewById<SelectLinearLayout>(R.id.selectLayout).findViewById<RecyclerView>(R.id.selectRecyclerView)
    }
    /**
     * Ids currently selected; its size is the count shown on the Complete button. Ids from the
     * extras are added only once the database load finishes, so before that toggles treat them as
     * unselected.
     */
    private val checkList = arrayListOf<String>()
    private val memberHorizontalAdapter: ChooseShareToHorizontalAdapter? by lazy {
        ChooseShareToHorizontalAdapter(this@TrendsChooseShareToActivity)
    }
    /**
     * Backs the strip adapter; strip clicks index into it by adapter position, so its order must
     * match what the strip shows.
     */
    private val horizontalList: ArrayList<MyMemberBean> by lazy { ArrayList<MyMemberBean>() }
    private val addMemberAdapter: CryptoFriendListAdapter? by lazy { CryptoFriendListAdapter() }
    private val trendsAddGroupAdapter: TrendsAddGroupAdapter? by lazy { TrendsAddGroupAdapter() }
    /**
     * Maps id to bean for items picked on this screen; this class only writes and removes entries,
     * it never reads them.
     */
    private val members = HashMap<String, MyMemberBean>()
    /**
     * A null or missing type is not equal to "friend", so it falls into the group branch
     * everywhere.
     */
    private val adapterType: String? by lazy { intent.getStringExtra("type") } //类型
    private var linearLayoutManager: WrapContentLinearLayoutManager? = null
    private var horizontalLinearLayout: LinearLayoutManager?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_linkman)

        //添加搜索功能
        initSearch()
    }

    /**
     * Finishes without setResult, so the caller gets RESULT_CANCELED and no lists.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun initView() {
        if (this.adapterType.equals("friend")) {
            title = getString(R.string.select_contact)
            findViewById<TextView>(R.id.tv_title).text = getString(R.string.contact)
        } else {
            title = getString(R.string.select_group)
            findViewById<TextView>(R.id.tv_title).text = getString(R.string.group)
        }
        // Starts disabled even when items were preselected; only a toggle or removeChecked changes
        // it.
        rightButtonClickEnable = false
        rightButtonText = getString(R.string.Complete)
        textRightView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val data = Intent()
                data.putExtra("type", adapterType)
                if (adapterType.equals("friend")) {
                    // horizontalList is an ArrayList, so the cast to Serializable holds; the extra
                    // key follows the type, friendList or groupList.
                    data.putExtra("friendList", horizontalList as java.io.Serializable)
                } else {
                    data.putExtra("groupList", horizontalList as java.io.Serializable)
                }
                setResult(Activity.RESULT_OK, data)
                finish()
            }

        })
        initData()
    }

    private fun initData() {
        linearLayoutManager = WrapContentLinearLayoutManager(this@TrendsChooseShareToActivity)
        linearLayoutManager?.orientation = LinearLayoutManager.VERTICAL;
        // Horizontal and not reversed, so after an add the strip is scrolled back to position 0.
        horizontalLinearLayout = LinearLayoutManager(this@TrendsChooseShareToActivity, RecyclerView.HORIZONTAL, false)
        selectRecyclerView.layoutManager = horizontalLinearLayout
        selectRecyclerView.itemAnimator = ScaleInAnimator()
        selectRecyclerView.adapter = memberHorizontalAdapter
        if (adapterType.equals(FRIEND)) {
            initFriendsData()
        } else {
            initGroupData()
        }
    }

    private fun initGroupData() {
        // If the extra is absent the null cast to a non-null List throws; start always puts both
        // lists.
        horizontalList.addAll(intent.getSerializableExtra("selectGroupList") as List<MyMemberBean>)
        memberHorizontalAdapter?.setData(horizontalList)
        horizontalVisibility()
        val indexLayout: IndexableLayout = findViewById(R.id.indexLayout)
        indexLayout.setLayoutManager(LinearLayoutManager(indexLayout.getContext()))
        indexLayout.setCompareMode(IndexableLayout.MODE_NONE)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
        indexLayout.setAdapter(trendsAddGroupAdapter)
        // Toggle callback from the group adapter: a known id is removed from checkList, the strip
        // and members; a new id gets a bean whose userId is the roomId, and the button shows the
        // count, e.g. a third pick ends the label in "(3)".
        trendsAddGroupAdapter?.setOnUpdateCountListener(object :TrendsAddGroupAdapter.OnUpdateGroupListener{
            override fun onUpdateCount(groupInfo: GroupInfo) {
                val targetId = groupInfo.roomId
                if (checkList.contains(targetId)) {
                    removeChecked(targetId)
                    removeItem(targetId!!)
                    removeMyMemberItem(targetId)
                } else {
                    checkList.add(targetId)
                    val memberBean = MyMemberBean()
                    memberBean.name = groupInfo.name
                    memberBean.avatar = groupInfo.avatar
                    memberBean.userId = groupInfo.roomId
                    members[targetId] = memberBean
                    rightButtonClickEnable = true
                    rightButtonText = getString(R.string.Complete) + "(" + checkList.size + ")"

                    memberHorizontalAdapter?.addNewData(memberBean)
                    // Brings the strip back to its start after an add.
                    horizontalLinearLayout?.scrollToPosition(0)
                }
                horizontalVisibility()
            }

        })
        // Row clicks pass the row's checkbox and entity to sendEvent; a null entity throws at the
        // !!.
        trendsAddGroupAdapter?.setOnItemContentClickListener(IndexableAdapter.OnItemContentClickListener<GroupInfo?> { v: View, originalPosition: Int, currentPosition: Int, entity: GroupInfo? ->
            val cbToggle = v.findViewById<CheckBox>(com.rendara.bluebean.R.id.cbToggle)
            trendsAddGroupAdapter?.sendEvent(cbToggle, entity!!)
        })
        // Strip click: finds the group with the same roomId in the adapter data and clears its
        // check, then drops the id from the strip and members. An id not yet in checkList is left
        // alone, but visibility is still recomputed.
        memberHorizontalAdapter?.setOnItemClickListener(object :BaseRecyclerViewAdapter.OnItemClickListener{
            override fun onClicked(view: View, position: Int) {
                val memberBean =  horizontalList[position]
                val targetId = memberBean.userId
                if (checkList.contains(targetId)) {
                    removeChecked(targetId)
                    var index = -1
                    val data = trendsAddGroupAdapter?.getmDatas()
                    // Throws if the adapter data is null; when several rows match, the last index
                    // wins.
                    for (i in 0 until data!!.size) {
                        if (data[i].roomId == targetId) {
                            index = i
                        }
                    }
                    if (index !=-1){
                        trendsAddGroupAdapter?.removeCheck(index)
                    }

                    removeItem(targetId!!) //移除id
                    removeMyMemberItem(targetId)
                }
                horizontalVisibility()
            }

        })
        showLoadingPromptView()
        // Loads all groups off the main thread behind a loading prompt; the callback marks
        // preselected groups and seeds checkList before handing the list to the adapter.
        DataSupport.findAllAsync(GroupInfo::class.java).listen(object : FindMultiCallback {
            override fun <T> onFinish(t: List<T>) {
                dismissPromptView()

                // Nested scan, each group against each strip item: 50 groups and 2 preselected
                // cost 100 comparisons and add 2 ids.
                for (i in t.indices) {
                    for (memberBean in horizontalList) {
                        if (memberBean.userId == (t[i] as GroupInfo).roomId) {
                            (t[i] as GroupInfo).select = true
                            checkList.add((t[i] as GroupInfo).roomId)
                        }
                    }
                }

                // The same list becomes both suggestList and the adapter's data.
                trendsAddGroupAdapter?.suggestList = t as List<GroupInfo>
                trendsAddGroupAdapter?.setDatas(t as List<GroupInfo>)
                trendsAddGroupAdapter?.notifyDataSetChanged()
            }
        })
    }

    private fun initSearch() {
        searchIconOpen()
        getSearchToolbar()?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchClosed() {
            }

            // Search text goes to the filter of whichever adapter the type selected.
            override fun onSearchTextChange(text: String?) {
                if(adapterType.equals(FRIEND)){
                    addMemberAdapter?.filter?.filter(text)
                }else{
                    trendsAddGroupAdapter?.filter?.filter(text)
                }
            }

            override fun onQueryTextSubmit(query: String?) {
            }
        })
    }

    private fun initFriendsData() {
        horizontalList.addAll(intent.getSerializableExtra("selectFriendList") as List<MyMemberBean>)
        memberHorizontalAdapter?.setData(horizontalList)
        horizontalVisibility()
        val indexLayout: IndexableLayout = findViewById(R.id.indexLayout)
        indexLayout.setLayoutManager(LinearLayoutManager(indexLayout.getContext()))
        indexLayout.setCompareMode(IndexableLayout.MODE_NONE)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
        indexLayout.setAdapter(addMemberAdapter)
        // Same toggle logic as the group branch, keyed by friend_id instead of roomId.
        addMemberAdapter?.setOnUpdateCountListener(object :OnUpdateFriendListener{
            override fun onUpdateCount(frindInfo: FriendInfo) {
                val targetId = frindInfo.friend_id
                if (checkList.contains(targetId)) {
                    removeChecked(targetId)
                    removeItem(targetId!!)
                    removeMyMemberItem(targetId)
                } else {
                    checkList.add(targetId)
                    val memberBean = MyMemberBean()
                    memberBean.name = frindInfo.name
                    memberBean.avatar = frindInfo.avatar
                    memberBean.userId = frindInfo.friend_id
                    members[targetId] = memberBean
                    rightButtonClickEnable = true
                    rightButtonText = getString(R.string.Complete) + "(" + checkList.size + ")"

                    memberHorizontalAdapter?.addNewData(memberBean)

                    horizontalLinearLayout?.scrollToPosition(0)
                }
                horizontalVisibility()
            }

        })
        // The entity is passed without a null check here, unlike the group branch.
        addMemberAdapter?.setOnItemContentClickListener( { v,
                                                    originalPosition,
                                                    currentPosition,
                                                    entity ->
                val cbToggle =
                    v.findViewById<CheckBox>(com.rendara.bluebean.R.id.cbToggle)
                addMemberAdapter?.sendEvent(cbToggle, entity)
            })
        // Strip click for friends: matches friend_id in the adapter data, clears that row's check,
        // then removes the id from the strip and members.
        memberHorizontalAdapter?.setOnItemClickListener(object :BaseRecyclerViewAdapter.OnItemClickListener{
            override fun onClicked(view: View, position: Int) {
                val memberBean =  horizontalList[position]
                val targetId = memberBean.userId
                if (checkList.contains(targetId)) {
                    removeChecked(targetId)
                    var index = -1

                    val data = addMemberAdapter?.getmDatas()
                    for (i in 0 until data!!.size) {
                        if (data[i].friend_id == targetId) {
                            index = i
                        }
                    }
                    if (index !=-1){
                        addMemberAdapter?.removeCheck(index)
                    }
                    removeItem(targetId!!) //移除id
                    removeMyMemberItem(targetId)
                }
                horizontalVisibility()
            }

        })

        // 获取数据
        showLoadingPromptView()
        // The query and sort run inside doAsync, and all view and list updates go through
        // runOnUiThread.
        doAsync {
            // Keeps only rows whose delflag and blacklistFlag are "false" and whose roomId differs
            // from one fixed value.
            val friendList = DataSupport.where("delflag=? and blacklistFlag=? and roomId !=?", "false", "false", "100008").find(FriendInfo::class.java)
            val mFriendList = DataHelper.sortByFriends(friendList)

            runOnUiThread {
                dismissPromptView()
                // Marks friends already in the strip as selected and adds their ids to checkList,
                // mirroring the group load.
                for (i in mFriendList.indices) {
                    for (memberBean in horizontalList) {
                        if (memberBean.userId == mFriendList[i].friend_id) {
                            mFriendList[i].select = true
                            checkList.add(mFriendList[i].friend_id)
                        }
                    }
                }
                // Whatever sortByFriends returned is used as both the suggest list and the
                // displayed data.
                addMemberAdapter?.suggestList = mFriendList
                addMemberAdapter?.setDatas(mFriendList)
                addMemberAdapter?.notifyDataSetChanged()
            }

        }

    }

    /**
     * Finds the last strip item with this userId, removes it from horizontalList and notifies the
     * strip at that position; with no match nothing changes.
     */
    private fun removeItem(targetId: String) {
        var index = -1
        for ((k,v ) in horizontalList.withIndex()) {
            if (v.userId == targetId) {
                index =k
            }
        }
        if (index != -1) {
            horizontalList.removeAt(index)
            memberHorizontalAdapter?.notifyItemRemoved(index)
        }
    }

    private fun removeMyMemberItem(targetId: String) {
        if (members.containsKey(targetId)) {
            members.remove(targetId)
        }
    }

    /**
     * Removes one occurrence of the id and relabels the button: going from 3 ids to 2 ends the
     * label in "(2)", and reaching 0 disables it with the plain label.
     */
    fun removeChecked(targetId: String) {
        checkList.remove(targetId)
        if (checkList.isNotEmpty()) {
            rightButtonClickEnable = true
            rightButtonText = getString(R.string.Complete) + "(" + checkList.size + ")"
        } else {
            rightButtonClickEnable = false
            rightButtonText = getString(R.string.Complete)
        }
    }

    /**
     * Shows the selection layout only while the strip adapter has items; a null adapter counts as
     * 0.
     */
    private fun horizontalVisibility(){
        val count = memberHorizontalAdapter?.itemCount?: 0
        findViewById<SelectLinearLayout>(R.id.selectLayout)?.apply {
            if (count > 0) display(true) else display(false)
        }
    }

    companion object {
        const val FRIEND = "friend"
        const val GROUP = "group"
        /**
         * Starts for a result with request code 0 and always attaches both lists whatever the
         * type; each list must be Serializable, or the cast throws.
         */
        fun start(context: Activity, type: String, selectGroupList: List<MyMemberBean>, selectFriendList: List<MyMemberBean>) {
            context.startActivityForResult(
                Intent(context, TrendsChooseShareToActivity::class.java).putExtra(
                    "type",
                    type
                ).putExtra("selectGroupList",selectGroupList as java.io.Serializable)
                    .putExtra("selectFriendList",selectFriendList as java.io.Serializable),0)
        }
    }
}
