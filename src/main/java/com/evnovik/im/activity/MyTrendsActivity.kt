/*
 * Hosts the user's own trends on two tabs, a browse timeline and an album, both shown inside
 * `frame_layout`. Each fragment is looked up by its class-name tag, so instances restored after
 * recreation are reused. Otherwise they are added lazily on first access. Tab clicks restyle both
 * tab labels through setTabDrawable and bring the chosen fragment forward with the `show`
 * extension. The toolbar menu offers a publish action, and setTimeTitle lets other code replace
 * the toolbar's title text.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.widget.CheckedTextView
import android.widget.TextView

import com.google.android.material.appbar.AppBarLayout
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.show
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.fragment.trends.MyTrendsAblumFragment
import com.evnovik.im.fragment.trends.TrendsTimeLineFragment

class MyTrendsActivity : BaseToolbarActivity() {

    /**
     * The first access takes the fragment restored under its class name, or creates it and adds it
     * to frame_layout under that tag. The album fragment is not
     * added until its tab is first tapped, and both stay added afterwards.
     */
    private val myTrendsBrowseFragment: TrendsTimeLineFragment by lazy {
        supportFragmentManager.findFragmentByTag(TrendsTimeLineFragment::class.java.name) as? TrendsTimeLineFragment
            ?: TrendsTimeLineFragment().apply {
            this@MyTrendsActivity.supportFragmentManager.beginTransaction()
                .add(com.rendara.bluebean.R.id.frame_layout, this, TrendsTimeLineFragment::class.java.name)
                .commit()
        }
    }

    /**
     * Found by tag or added the same way as the timeline fragment; the lazy getter is first
     * touched by the album tab's click listener.
     */
    private val myTrendsAblumFragment: MyTrendsAblumFragment by lazy {
        supportFragmentManager.findFragmentByTag(MyTrendsAblumFragment::class.java.name) as? MyTrendsAblumFragment
            ?: MyTrendsAblumFragment().apply {
            this@MyTrendsActivity.supportFragmentManager.beginTransaction()
                .add(com.rendara.bluebean.R.id.frame_layout, this, MyTrendsAblumFragment::class.java.name)
                .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_trends)
        // Starts with an empty title; setTimeTitle fills it in later.
        setTitle("")
    }

    /**
     * Inflates the shared menu and hides the notice item, leaving publish as the only handled
     * item; the listener returns false for every item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_notice_public, menu)
        val menuItem_notice = menu.findItem(R.id.menu_item_notice)
        menuItem_notice.isVisible = false
        tbNavigation!!.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_item_public -> PostTrendsActivity.start(this@MyTrendsActivity)
                else -> {
                }
            }
            false
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Writes into the tvTitle view inside the toolbar, so it needs tbNavigation to be non-null
     * when called.
     */
    fun setTimeTitle(str: String) {
        tbNavigation!!.findViewById<TextView>(com.evnovik.im.base.R.id.tvTitle).apply { text = str }
    }

    /**
     * For a selected tab the icon depends on the theme position: 1 picks the blue variants, while
     * 0 and any other value pick the default ones. Unselected tabs get the normal icons whatever
     * the theme. A view that is neither tab keeps the blue browse icon this starts with. The text
     * appearance switches between the selected and normal styles.
     */
    private fun setTabDrawable(view: TextView, isSelect: Boolean) {
        var drawable: Drawable? = getDrawable(R.drawable.ic_browse_select_blue)
        if (isSelect) {
            when (Theme.getThemePosition()) {
                0 -> {
                    if (view.id == com.rendara.bluebean.R.id.tv_browse) {
                        drawable = getDrawable(R.drawable.ic_browse_select)
                    } else if (view.id == com.rendara.bluebean.R.id.tv_album) {
                        drawable = getDrawable(R.drawable.ic_ablum_selected)

                    }
                }
                1 -> {
                    if (view.id == com.rendara.bluebean.R.id.tv_browse) {
                        drawable = getDrawable(R.drawable.ic_browse_select_blue)
                    } else if (view.id == com.rendara.bluebean.R.id.tv_album) {
                        drawable = getDrawable(R.drawable.ic_ablum_selected_blue)
                    }
                }
                else -> {
                    if (view.id == com.rendara.bluebean.R.id.tv_browse) {
                        drawable = getDrawable(R.drawable.ic_browse_select)
                    } else if (view.id == com.rendara.bluebean.R.id.tv_album) {
                        drawable = getDrawable(R.drawable.ic_ablum_selected)
                    }
                }
            }
            view.setTextAppearance(this, R.style.MyTrensTabSelectStyle)
        } else {
            if (view.id == com.rendara.bluebean.R.id.tv_browse) {
                drawable = getDrawable(R.drawable.ic_browse_normal)
            } else if (view.id == com.rendara.bluebean.R.id.tv_album) {
                drawable = getDrawable(R.drawable.ic_ablum_normal)
            }
            view.setTextAppearance(this, R.style.MyTrensTabNormalStyle)
        }
        // setCompoundDrawables, unlike the WithIntrinsicBounds variant, draws nothing unless the
        // drawable has bounds, so they are set from its minimum size.
        drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
        view.setCompoundDrawables(drawable, null, null, null)
    }

    /**
     * Removes the app bar shadow through both stateListAnimator and elevation. It configures the
     * timeline's list type before first showing it and marks browse as the selected tab.
     */
    override fun initView() {
        super.initView()
        hideElevation()
        findViewById<AppBarLayout>(R.id.appBar)!!.stateListAnimator = null
        findViewById<AppBarLayout>(R.id.appBar)!!.elevation= 0f
        myTrendsBrowseFragment.setListType(3)
        myTrendsBrowseFragment.show()
        findViewById<CheckedTextView>(R.id.tv_browse).let {
            setTabDrawable(it, true)
        }
        findViewById<CheckedTextView>(R.id.tv_browse).setOnClickListener {
            findViewById<CheckedTextView>(R.id.tv_browse).let {
                setTabDrawable(it, true)
            }
            findViewById<TextView>(R.id.tv_album).let {
                setTabDrawable(it, false)
            }
            myTrendsBrowseFragment.show()
        }
        // The first tap here creates and adds the album fragment, because the lazy getter runs
        // only at this point.
        findViewById<TextView>(R.id.tv_album).setOnClickListener {
            findViewById<CheckedTextView>(R.id.tv_browse).let {
                setTabDrawable(it, false)
            }
            findViewById<TextView>(R.id.tv_album).let {
                setTabDrawable(it, true)
            }
            myTrendsAblumFragment.show()
        }
    }

    companion object {
        /**
         * Opens this screen through the startActivity extension, passing the class with no extras.
         */
        fun start(context: Activity) {
            context.startActivity(MyTrendsActivity::class.java)
        }
    }
}
