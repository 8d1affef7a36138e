/*
 * Builds the general settings screen, where each row of llLayout opens a sub-screen chosen by the
 * row's visible text. onCreate bolds two labels. initView gives every child of llLayout a click
 * listener, and start compares the tapped text with localized strings to decide where to go.
 */
package com.rendara.bluebean

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseToolbarActivity
import com.rendara.aillo.common.aop.SingleClick
import com.rendara.aillo.common.ext.setBoldText
import com.rendara.aillo.common.ext.startActivity

/**
 *  通用
 */
class GeneralActivity : BaseToolbarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_general)
        setTitle(getString(R.string.general) as CharSequence)
        findViewById<TextView>(R.id.tvStorageSpace).apply { setBoldText(true) }
        findViewById<TextView>(R.id.tvLanguage).apply { setBoldText(true) }
    }

    override fun initView() {
        super.initView()
        // Every child of llLayout is cast to TextView, so adding any other view type there throws
        // a ClassCastException.
        repeat((findViewById<LinearLayout>(R.id.llLayout).childCount)) { index ->
            val tvContent = findViewById<LinearLayout>(R.id.llLayout).getChildAt(index) as TextView
            tvContent.setOnClickListener {
                start(tvContent)

            }
        }
    }

    /**
     * Matching uses the displayed text against the current locale's strings; a row whose text is
     * "Language" in that locale opens LanguageActivity, and text matching neither string does
     * nothing.
     */
    @SingleClick
    private fun start(tvContent:TextView) {
        tvContent.text.toString().apply {
            when {
                this == getString(R.string.language) -> {
                    startActivity(LanguageActivity::class.java)
                }
                this == getString(R.string.storage_space) -> {
                    startActivity(StorageActivity::class.java)
                }
            }
        }
    }
}
