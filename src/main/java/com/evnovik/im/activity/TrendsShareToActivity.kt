/*
 * Lets the user pick one of five visibility options for a trend post and, for the last two
 * options, which groups and friends they cover. start launches it for a result with the current
 * option index and both selection lists. initView restores these, marks and expands the matching
 * row, and for rows 3 or 4 calls dealData to turn the selections into friend entries. Child taps
 * open TrendsChooseShareToActivity, and onActivityResult takes in the returned list and runs
 * dealData again. The complete button returns the index, the resolved friends and both selections.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.evnovik.im.R
import com.evnovik.im.adapter.trends.SelectActionAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.model.MyMemberBean
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_trends_share_to.*
import org.litepal.crud.DataSupport

class TrendsShareToActivity:BaseToolbarActivity() {
    private val mAdapter by lazy { SelectActionAdapter() }
    /**
     * Index of the chosen row, from 0 to 4 in sList order; it is also sent back as the permission
     * type.
     */
    private var currentClikIndex = 0
    //可见分组
    private var selectGroupList = mutableListOf<MyMemberBean>()
    //可见好友
    private var selectFriendList = mutableListOf<MyMemberBean>()
    /**
     * Friends reached through the selected groups' members and the selected friends, with no
     * duplicates; only dealData fills it.
     */
    private val lastList = mutableListOf<FriendInfo>()
    companion object {
        // onActivityResult handles only results that arrive with this request code.
        const val SELECT_BACK = 0
        // The result of this screen comes back to the caller under
        // PostTrendsActivity.REQUEST_CODE_PERMISSON.
        fun start(context: Activity,permissionType:Int,selectGroupList: List<MyMemberBean>,
                  selectFriendList: List<MyMemberBean>){
            context.startActivityForResult(
                Intent(context, TrendsShareToActivity::class.java)
                .putExtra("permissionType",permissionType)
                    .putExtra("selectGroupList",selectGroupList as Serializable)
                    .putExtra("selectFriendList",selectFriendList as Serializable),
                PostTrendsActivity.REQUEST_CODE_PERMISSON
            )
        }
    }


    override fun initView() {
        super.initView()

        selectGroupList=intent.getSerializableExtra("selectGroupList") as MutableList<MyMemberBean>
        selectFriendList=intent.getSerializableExtra("selectFriendList") as MutableList<MyMemberBean>
        currentClikIndex = intent.getIntExtra("permissionType",0)

        rightButtonText = getString(R.string.complete)
        rightButtonClickEnable = true
        textRightView?.setOnClickListener {
            // Rows 0 to 2 can always finish. Rows 3 and 4 need at least one resolved friend: a
            // selected group whose members are none of the user's friends leaves lastList empty,
            // and the toast is shown instead.
            if(!(currentClikIndex==3||currentClikIndex==4)||lastList.size!=0){
                val resultIntent = Intent()
                // The caller must read the index under "permissonType", which is not the key that
                // start writes.
                resultIntent.putExtra("permissonType",currentClikIndex)
                    .putExtra("lastList",lastList as Serializable)
                    .putExtra("selectFriendList",selectFriendList as Serializable)
                    .putExtra("selectGroupList",selectGroupList as Serializable)
                setResult(RESULT_OK,resultIntent)
                finish()
            }else{
                ToastUtils.getInstance().shortToast("请选人")
            }

        }
        // The order of these strings fixes the indices 0 to 4, and indices 3 and 4 are tested by
        // number elsewhere, so reordering changes behaviour.
        val sList = arrayOf(getString(R.string.public_to_all),
            getString(R.string.friend_can_see)
            ,getString(R.string.only_self)
            ,getString(R.string.share_to_who)
            ,getString(R.string.dont_share))
        mAdapter.addData(mutableListOf(*sList))

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = mAdapter
        mAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // A tap on another row empties lastList. Only dealData rebuilds it, and dealData
                // runs on first load for rows 3 or 4 and after a pick result.
                if (position != currentClikIndex) lastList.clear()
                // Hides both child views of the row that was selected before the tap; the !!
                // throws if no view is found for that row.
                val layoutGroup = mAdapter.getViewByPosition(rv,currentClikIndex,R.id.tv_from_contacts)
                layoutGroup!!.visibility = View.GONE
                val tvNameFriend = mAdapter.getViewByPosition(rv,currentClikIndex,R.id.tv_from_group)
                tvNameFriend!!.visibility = View.GONE
                if (position != currentClikIndex) {
                    selectGroupList.clear()
                    selectFriendList.clear()
                    mAdapter.groupStrName = ""
                    mAdapter.friendStrName = ""
                }
                currentClikIndex = position
                val key = mAdapter.data[position] as String
                // Read before the loop because the loop overwrites the expand flags; the !! throws
                // if the key has no entry.
                val lastExpand = mAdapter.isExpandMap()[key]!!
                // Every row is deselected and collapsed except the tapped one. Rows 3 and 4
                // toggle, so tapping row 3 twice expands it and then collapses it; the other rows
                // stay collapsed.
                for (k in mAdapter.isSelectMap().keys) {
                    mAdapter.isSelectMap()[k] = false
                    if (k == key) {

                        if (key == getString(R.string.share_to_who) || key == getString(R.string.dont_share)) {
                            mAdapter.isExpandMap()[k] = !lastExpand
                        }else{
                            mAdapter.isExpandMap()[k]=false
                        }

                        continue
                    }
                    mAdapter.isExpandMap()[k] = false
                }
                mAdapter.isSelectMap()[key] = true
                mAdapter.notifyDataSetChanged()            }

        }

        mAdapter.onItemChildClickListener = object : BaseQuickAdapter.OnItemChildClickListener{
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
                when(view.id){
                    R.id.cl_friend -> {
                        TrendsChooseShareToActivity.start(this@TrendsShareToActivity,"friend",selectGroupList,selectFriendList)

                    }
                    R.id.cl_group ->{
                        TrendsChooseShareToActivity.start(this@TrendsShareToActivity,"group",selectGroupList,selectFriendList)

                    }
                }
            }

        }
        // Sets the starting state from the launch index, and rows 3 and 4 open expanded.
        mAdapter.isSelectMap()[mAdapter.data[currentClikIndex] as String]=true
        if(currentClikIndex==3||currentClikIndex==4){
            mAdapter.isExpandMap()[mAdapter.data[currentClikIndex] as String]=true
        }
        mAdapter.notifyDataSetChanged()

        if(currentClikIndex==3||currentClikIndex==4){
            dealData()
        }
    }

    /**
     * Starts from empty, so each call rebuilds lastList and both name strings from the full
     * current selections.
     */
    private fun dealData() {
        lastList.clear()
        mAdapter.groupStrName = ""
        mAdapter.friendStrName = ""
        for(i in  0.until(selectGroupList.size)){

            // Loads the GroupMember rows whose roomId equals the selected group's userId.
            val leance = DataSupport.where("roomId=?",selectGroupList[i].userId).find(GroupMember::class.java)

            for (l in leance) {

                // Keeps only members found in the friend map. The contains check adds a friend
                // only once, even when that friend is in two groups, or in a group and also in
                // selectFriendList.
                if (DataHelper.getFriendMap()!![l.userId] != null) {
                    if (!lastList.contains(DataHelper.getFriendMap()!![l.userId])) {
                        lastList.add(DataHelper.getFriendMap()!![l.userId]!!)
                    }
                }



            }

            // Joins the names with commas, so groups A and B give "A,B".
            if(mAdapter.groupStrName==""){
                mAdapter.groupStrName+= selectGroupList[i].name
            }else{
                mAdapter.groupStrName+= ","+selectGroupList[i].name
            }
        }

        for (i in selectFriendList) {

            if (DataHelper.getFriendMap()!![i.userId] != null) {
                if (!lastList.contains(DataHelper.getFriendMap()!![i.userId])) {
                    lastList.add(DataHelper.getFriendMap()!![i.userId]!!)
                }
            }

            if(mAdapter.friendStrName==""){
                mAdapter.friendStrName+= i.name
            }else{
                mAdapter.friendStrName+= ","+i.name
            }
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Replaces only the list named by "type" and keeps the other one; dealData then recomputes
        // from both.
        if(requestCode==SELECT_BACK&&resultCode==RESULT_OK){
            if(data!!.getStringExtra("type")=="group"){
                selectGroupList = data.getSerializableExtra("groupList") as MutableList<MyMemberBean>
            }else if(data.getStringExtra("type")=="friend"){
                selectFriendList = data.getSerializableExtra("friendList") as MutableList<MyMemberBean>
            }
            dealData()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trends_share_to)
        setTitle(getString(R.string.share_to_title))
    }
}
