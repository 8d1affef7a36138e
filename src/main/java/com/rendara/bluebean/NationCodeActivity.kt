/*
 * Lets the user pick a country dial code from an indexable, searchable list and returns it to the
 * caller. Codes are loaded and sorted by name, then given to the adapter on the UI thread. The
 * adapter is built lazily, and its first access also attaches it and a new layout manager to the
 * index layout. Tapping an entry sends its dial_code extra with result code 1 and finishes. Typed
 * search text goes to the adapter's filter.
 */
package com.rendara.bluebean

import android.content.Intent
import android.os.Bundle
import android.view.View

import adapter.NationCodeAdapter

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import base.BaseToolbarActivity

import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.common.widget.index.IndexableAdapter
import com.rendara.aillo.common.widget.index.IndexableLayout
import com.rendara.aillo.core.model.NationCodeBean

class NationCodeActivity : BaseToolbarActivity() {

    /**
     * Assigned only inside the nationCodeAdapter initializer, so reading it before the adapter is
     * first used throws.
     */
    lateinit var linearLayoutManager: LinearLayoutManager
    private fun initListView() {
        // The data is loaded and sorted off the UI thread; the adapter is first touched back on it.
        doAsync {
            // The list is sorted with plain String.compareTo on name, which is case-sensitive, so
            // uppercase initials come before lowercase ones.
            val nationCodes = DataUtils.loadData()
            //根据需要对原始数据进行排序
            nationCodes.sortWith(Comparator { o1, o2 ->
                o1.name.compareTo(o2.name)
            })

            runOnUiThread {
                nationCodeAdapter.setSuggests(nationCodes)
                nationCodeAdapter.setDatas(nationCodes)
            }
        }

    }

    internal val nationCodeAdapter by lazy {
        NationCodeAdapter(this).also {
            linearLayoutManager = LinearLayoutManager(this)
            findViewById<IndexableLayout>(R.id.quickIndexBar).setLayoutManager(linearLayoutManager)
            findViewById<IndexableLayout>(R.id.quickIndexBar).setAdapter(it)
            it.setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<NationCodeBean> {
                override fun onItemClick(v: View?, originalPosition: Int, currentPosition: Int, entity: NationCodeBean?) {
                    //返回
                    val intent = Intent()
                    intent.putExtra("dial_code", entity!!.dial_code)
                    // Callers must test for result code 1, not RESULT_OK. The non-null assertion
                    // on entity throws if the click supplies no entity.
                    setResult(1, intent)
                    finish()
                }
            })
        }

    }


    override fun initView() {
        title = getString(R.string.country_code)
        initListView()
        val quickIndexBar = findViewById<IndexableLayout>(R.id.quickIndexBar)
        quickIndexBar.setCompareMode(2)
        quickIndexBar.showAllLetter(false)
        quickIndexBar.setOverlayStyle_MaterialDesign(Theme.getThemeColor())


    }


    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nation_code)
        initSearch()
    }


    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String) {
                // Each text change filters immediately, and the call also triggers the adapter's
                // lazy setup if it has not run yet.
                nationCodeAdapter.filter.filter(text)
            }

            override fun onQueryTextSubmit(text: String) {
            }

            override fun onSearchClosed() {
            }

        })

    }

    override fun onBackPressed() {
        super.onBackPressed()
        searchView?.let {
            if (it.isShown) {
                it.clearFocus()
            }
        }
    }
}
