/*
 * Shows a personal trends screen whose two tabs, timeline and album, swap fragments in one
 * container. Each fragment is first looked up by its class-name tag and is created and committed
 * only if missing, on first access. The browse tab starts selected. Each tab click repaints both
 * tabs through setTabDrawable and then shows its fragment. The menu hides the notice item and
 * opens PostTrendsActivity for the publish item.
 */
package com.rendara.bluebean

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.widget.CheckedTextView
import android.widget.TextView

import base.BaseToolbarActivity

import com.google.android.material.appbar.AppBarLayout
import com.rendara.aillo.common.ext.show
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.Theme

import fragment.trends.MyTrendsAblumFragment
import fragment.trends.TrendsTimeLineFragment

//个人动态
class MyTrendsActivity : BaseToolbarActivity() {

    companion object {
        fun start(context: Activity) {
            context.startActivity(MyTrendsActivity::class.java)
        }
    }


    //时间轴browse
    private val myTrendsBrowseFragment by lazy {
        (supportFragmentManager.findFragmentByTag(TrendsTimeLineFragment::class.java.name) as? TrendsTimeLineFragment)
            ?: TrendsTimeLineFragment().also {
                // Runs only when no fragment with this tag exists; after recreation the tagged
                // instance is found and reused instead of a second one being added.
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, it, TrendsTimeLineFragment::class.java.name).commit()
            }
    }

    //相册
    private val myTrendsAblumFragment by lazy {
        (supportFragmentManager.findFragmentByTag(MyTrendsAblumFragment::class.java.name) as? MyTrendsAblumFragment)
            ?: MyTrendsAblumFragment().also {
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragmentContainer, it, MyTrendsAblumFragment::class.java.name).commit()
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_trends)
        // Clears the activity title; the toolbar's own title view is set separately by
        // setTimeTitle.
        title = ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notice_public, menu)
        val itemEnter = menu.findItem(R.id.menu_item_notice)
        itemEnter.isVisible = false
        tbNavigation!!.setOnMenuItemClickListener {
            if (it.itemId == R.id.menu_item_public) {
                PostTrendsActivity.start(this)
            }
            // Returning false reports the click as not consumed, for the publish item too.
            return@setOnMenuItemClickListener false
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun initView() {
        super.initView()
        hideElevation()
        // Removing the state list animator stops AppBarLayout from reapplying its own elevation,
        // so the zero elevation set next stays in effect.
        findViewById<AppBarLayout>(R.id.appBar)!!.stateListAnimator = null
        findViewById<AppBarLayout>(R.id.appBar)!!.elevation = 0F
        // The timeline fragment is created here and shown as the default tab.
        myTrendsBrowseFragment.setListType(3)
        myTrendsBrowseFragment.show()
        setTabDrawable(findViewById<CheckedTextView>(R.id.tv_browse), true)
        findViewById<CheckedTextView>(R.id.tv_browse).setOnClickListener {
            setTabDrawable(findViewById<CheckedTextView>(R.id.tv_browse), true)
            setTabDrawable(findViewById<TextView>(R.id.tv_album), false)
            myTrendsBrowseFragment.show()
        }

        findViewById<TextView>(R.id.tv_album).setOnClickListener {
            // Both tabs are repainted on every click, so the previously selected one returns to
            // its normal icon and style.
            setTabDrawable(findViewById<CheckedTextView>(R.id.tv_browse), false)
            setTabDrawable(findViewById<TextView>(R.id.tv_album), true)
            myTrendsAblumFragment.show()

        }
    }

    fun setTimeTitle(str: String) {
        val tvTitle = tbNavigation!!.findViewById<TextView>(com.ixdania.contact.R.id.tvTitle)
        tvTitle.text = str
    }


    /**
     * Sets the left compound icon and the text style of a tab. A selected tab gets a
     * theme-dependent icon and MyTrensTabSelectStyle, and an unselected one gets a normal icon and
     * MyTrensTabNormalStyle. The bounds are set from the drawable's minimum size because
     * setCompoundDrawables draws with the bounds the drawable already has.
     */
    private fun setTabDrawable(view: TextView, isSelect: Boolean) {
        // This fallback is kept only for a view that is neither tv_browse nor tv_album.
        var drawable = getDrawable(R.drawable.ic_browse_select_blue)
        when {
            isSelect -> {
                // Theme position 1 picks the blue icons, while 0 and every other value pick the
                // default ones. For example, selecting tv_album under position 1 gives
                // ic_ablum_selected_blue, and under position 2 it gives ic_ablum_selected.
                when (Theme.getThemePosition()) {
                    0 -> {
                        drawable = when (view.id) {
                            R.id.tv_browse -> getDrawable(R.drawable.ic_browse_select)
                            R.id.tv_album -> getDrawable(R.drawable.ic_ablum_selected)
                            else -> drawable
                        }
                    }

                    1 -> {
                        drawable = when (view.id) {
                            R.id.tv_browse -> getDrawable(R.drawable.ic_browse_select_blue)
                            R.id.tv_album -> getDrawable(R.drawable.ic_ablum_selected_blue)
                            else -> drawable
                        }
                    }

                    else -> {
                        drawable = when (view.id) {
                            R.id.tv_browse -> getDrawable(R.drawable.ic_browse_select)
                            R.id.tv_album -> getDrawable(R.drawable.ic_ablum_selected)
                            else -> drawable
                        }
                    }
                }
                view.setTextAppearance(this, R.style.MyTrensTabSelectStyle)
            }
            else -> {
                drawable = when (view.id) {
                    R.id.tv_browse -> getDrawable(R.drawable.ic_browse_normal)
                    R.id.tv_album -> getDrawable(R.drawable.ic_ablum_normal)
                    else -> drawable
                }
                view.setTextAppearance(this, R.style.MyTrensTabNormalStyle)

            }
        }

        //这一步起到决定作用
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight);
        //这个方法　一个TextView必须设置 4个方向
        view.setCompoundDrawables(drawable, null, null, null);


    }
}
