/*
 * Shows the general settings menu. Every child of llLayout is treated as a TextView and gets a
 * click listener. A tap opens the settings screen whose string resource equals that row's label.
 */
package com.evnovik.im.activity

import android.os.Bundle
import android.widget.TextView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.startActivity
import kotlinx.android.synthetic.main.activity_general.*

class GeneralActivity : BaseToolbarActivity() {

    // Routing goes by label text. A row whose text matches none of the four strings does nothing,
    // and renaming one of these resources changes which screen its row opens.
    @SingleClick
    private fun start(view: TextView) {
        val content = view.text.toString()
        if (content == getString(R.string.photos_videos_files)) {
            startActivity(this, DownloadSettingActivity::class.java)
        } else if (content == getString(R.string.theme_color)) {
            startActivity(this, ThemeColorActivity::class.java)
        } else if (content == getString(R.string.language)) {
            startActivity(this, LanguageActivity::class.java)
        } else if (content == getString(R.string.storage_space)) {
            startActivity(this, StorageActivity::class.java)
        }
    }


    override fun initView() {
        super.initView()
        val childCount = llLayout.childCount
        for (i in 0 until childCount) {

            // A child that is not a TextView makes this cast throw while the view is set up.
            val b = llLayout.getChildAt(i) as TextView
            b.setOnClickListener { start(b) }


        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general)
        title = getString(R.string.general)

    }

}
