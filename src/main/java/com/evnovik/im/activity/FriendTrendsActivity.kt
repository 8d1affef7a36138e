/*
 * Hosts a trends timeline fragment limited to one friend, whose id arrives in the "friendId" extra
 * set by start. The lazy fragment is added to frame_layout when initView first touches it, and is
 * then given its list type and friend id. onCreate sets the layout, the title and a black tint on
 * the toolbar's back arrow.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.graphics.drawable.DrawableCompat
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.show
import com.evnovik.im.fragment.trends.TrendsTimeLineFragment

class FriendTrendsActivity : BaseToolbarActivity() {

    /**
     * The first access adds the fragment to frame_layout and commits the transaction, so the
     * fragment exists from the moment initView reads it.
     */
    private val trendsTimeLineFragment by lazy {
        val timeLineFragment = TrendsTimeLineFragment()
        supportFragmentManager.beginTransaction()
                .add(com.rendara.bluebean.R.id.frame_layout, timeLineFragment).commit()
        timeLineFragment
    }

    override fun initView() {
        super.initView()
        trendsTimeLineFragment.setListType(2)
        // getStringExtra returns null when the activity was launched without start.
        trendsTimeLineFragment.setFriendId(intent.getStringExtra("friendId"))
        trendsTimeLineFragment.show()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_trends)
        title = getString(R.string.trend)
        val toolbar = tbNavigation
        val upArrow = toolbar?.navigationIcon
        // A missing toolbar or navigation icon ends creation with a NullPointerException instead
        // of skipping the tint.
        if(upArrow==null){
            throw NullPointerException()
        }
        DrawableCompat.setTint(upArrow,resources.getColor(R.color.black))


    }

    companion object {
        fun start(context: Activity, friendId: String) {
            context.startActivity(Intent(context, FriendTrendsActivity::class.java).putExtra("friendId", friendId))
        }
    }

}
