/*
 * Shows one friend's trend timeline inside this screen. start passes the friend id as an extra.
 * initView first touches the lazy fragment, which adds itself into R.id.fragment, then configures
 * it with list type 2 and that id before showing it. onCreate also tints the toolbar's navigation
 * icon black.
 */
package com.rendara.bluebean

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.graphics.drawable.DrawableCompat
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.show
import fragment.trends.TrendsTimeLineFragment

/**
 * @abstract 朋友圈(好友的朋友圈)
 */
class FriendTrendsActivity : BaseToolbarActivity() {

    /**
     * Because the value is lazy, the add transaction is committed only once per activity instance,
     * on first access.
     */
    private val trendsTimeLineFragment by lazy {
        TrendsTimeLineFragment().also { fragment ->
            supportFragmentManager.beginTransaction().apply {
                add(R.id.fragment, fragment)
            }.commit()
        }

    }

    companion object {
        fun start(context: Activity, friendId: String) {
            context.startActivity(
                Intent(context, FriendTrendsActivity::class.java).putExtra(
                    "friendId",
                    friendId
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_trends)
        setTitle(getString(R.string.trend))
        // Both !! operators throw if the toolbar or its navigation icon is absent at this point.
        DrawableCompat.setTint(tbNavigation?.navigationIcon!!, resources!!.getColor(R.color.black))
    }

    override fun initView() {
        super.initView()
        trendsTimeLineFragment.apply {
            setListType(2)
            // Null when the activity was started without a "friendId" extra, as start always
            // supplies one.
            setFriendId(intent.getStringExtra("friendId"))
            show()
        }

    }

}
