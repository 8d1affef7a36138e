/*
 * Shows a list of countries from DataUtils, sorted by name, in an IndexableLayout with a search
 * toolbar, and returns the dial code of the tapped country to the caller. onCreate sets the layout
 * and the search listener. initView loads the data on a background thread and posts it to the
 * adapter on the UI thread. The adapter is lazy, so the first access binds it to quickIndexBar,
 * whether that access comes from a search keystroke or from the posted data.
 */
package com.evnovik.im.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.evnovik.im.R
import com.evnovik.im.adapter.NationCodeAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.model.NationCodeBean

class NationCodeActivity : BaseToolbarActivity() {

    private var searchView: SearchView? = null
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * The first access attaches the adapter and a new layout manager to quickIndexBar through
     * findViewById, so it must happen after setContentView or there is no view to attach to.
     */
    private val nationCodeAdapter: NationCodeAdapter by lazy {
        NationCodeAdapter(this).also {
            linearLayoutManager = LinearLayoutManager(this)
            findViewById<IndexableLayout>(R.id.quickIndexBar).setLayoutManager(linearLayoutManager)
            findViewById<IndexableLayout>(R.id.quickIndexBar).setAdapter(it)
            it.setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<NationCodeBean> {

                override fun onItemClick(v: View?, originalPosition: Int, currentPosition: Int, entity: NationCodeBean) {
                    val intent = Intent()
                    intent.putExtra("dial_code", entity.dial_code)
                    // The caller gets the code under the key dial_code with result code 1, and
                    // finish ends the picker after a single tap.
                    setResult(1, intent)
                    finish()
                }
            })
        }
    }

    private fun initListView() {
        doAsync {
            val data = DataUtils.loadData()
            // String.compareTo orders by character code, so case matters: "Chad" sorts before
            // "China", and a name starting in lowercase sorts after every name starting in
            // uppercase.
            data.sortWith(Comparator<NationCodeBean> { o1, o2 -> o1.name.compareTo(o2.name) })
            runOnUiThread {
                // The same sorted list feeds both the search suggestions and the rows shown.
                nationCodeAdapter.setSuggests(data)
                nationCodeAdapter.setDatas(data)
            }
        }
    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String) {
                // Each change reruns the adapter's filter with the full text typed so far.
                nationCodeAdapter.filter.filter(text)
            }

            override fun onQueryTextSubmit(query: String) {

            }

            override fun onSearchClosed() {

            }

        })

    }

    override fun initView() {
        setTitle(getString(R.string.country_code))
        initListView()
        val quickIndexBar = findViewById<IndexableLayout>(R.id.quickIndexBar)
        quickIndexBar.setCompareMode(IndexableLayout.MODE_NONE)
        quickIndexBar.showAllLetter(false)
        quickIndexBar.setOverlayStyle_MaterialDesign(Theme.getThemeColor())
    }

    override fun onBackPressed() {
        super.onBackPressed()
        searchView?.apply {
            if (isShown) { // 优先关闭搜索状态
                clearFocus() // 先清除SearchView的状态
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nation_code)
        initSearch()
    }
}
