/*
 * Lets the user pick whom to mention in a group chat and returns that choice to the caller with
 * result code 66. onCreate sets the layout, then loads the room's members into an indexable list,
 * wires the "all" row and hooks the search box to the adapter's filter. Tapping a member returns
 * its name and user id. Tapping the "all" row returns a localized label with id "-1". Either tap
 * finishes the activity.
 */
package com.evnovik.im.activity

import com.evnovik.im.R
import com.evnovik.im.adapter.ChooseAtAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.core.database.dao.GroupMemberDao

class ChooseAtPersonActivity : BaseToolbarActivity() {

    /**
     * Created lazily on its first use in initData. The item listener packs the tapped member's
     * name and userId into the result intent.
     */
    private val chooseAtAdapter by lazy {
        ChooseAtAdapter().apply {
            setOnItemContentClickListener(IndexableAdapter.OnItemContentClickListener<GroupMember> { _, _, _, entity ->
                val intent = Intent()
                intent.putExtra("name", entity.name)
                intent.putExtra("id", entity.userId)
                setResult(66, intent)
                finish()
            })
        }
    }

    private var memberList: List<GroupMember>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initData, which looks up the index layout in this content view.
        setContentView(R.layout.activity_choose_at_person)
        initData()
        initListener()
        initSearch()
    }

    /**
     * 初始化数据
     */
    private fun initData() {
        val indexLayout = this.findViewById<IndexableLayout>(R.id.indexLayout)
        indexLayout.apply {
            setLayoutManager(LinearLayoutManager(context))
            // MODE_NONE is used because the list is already sorted by DataHelper below.
            setCompareMode(IndexableLayout.MODE_NONE)
            showAllLetter(false)
            setOverlayStyle_MaterialDesign(Theme.getThemeColor())
            setAdapter(chooseAtAdapter)
        }
        setTitle(getString(R.string.choose_at))
        // Query the members using the "roomId" extra and the id from AppSharePre. A null result
        // skips sorting and leaves memberList null.
        memberList = GroupMemberDao.getGroupMember(intent.getStringExtra("roomId"), AppSharePre.getId())?.let {
            DataHelper.sortByGroupMembers(it)
        }
        // With no member list the adapter gets no data and search has nothing to filter.
        if (memberList != null){
            (chooseAtAdapter.setDatas(memberList))
            // The same list also feeds the adapter's filter, which the search box drives.
            chooseAtAdapter.suggestions = memberList
        }
    }

    /***
     * 选择@全部成员
     */
    private fun initListener() {
        findViewById<TextView>(R.id.tvAll).setOnClickListener {
            val intent = Intent()
            intent.putExtra("name", getString(R.string.all_people))
            // "-1" is the id callers receive for the "all" choice, instead of a real userId.
            intent.putExtra("id", "-1")
            setResult(66, intent)
            finish()
        }
    }

    private fun initSearch(){
        searchIconOpen()
        getSearchToolbar()?.let {
            it.setListener(object : SearchToolbar.SearchListener {
                override fun onSearchTextChange(text: String?) {
                    // Every text change re-filters the list; submit and close need no extra
                    // handling.
                    chooseAtAdapter.filter.filter(text)
                }

                override fun onQueryTextSubmit(text: String?) {

                }

                override fun onSearchClosed() {

                }
            })
        }

    }

}
