/*
 * Extends the uCrop crop screen to restyle its toolbar. It applies an immersive status bar with a
 * white navigation bar and moves the text of the layout's title TextView into the Toolbar's own
 * title. It then finds the TextView that the Toolbar made for that title and sets it to bold.
 */
package com.evnovik.im.activity

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.gyf.immersionbar.ImmersionBar
import com.yalantis.ucrop.UCropActivity
import com.evnovik.im.R
import com.evnovik.im.common.ext.setBoldText

class CustomUCropActivity : UCropActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //沉浸式标题栏,白色导航栏
        ImmersionBar.with(this)
            .titleBar(com.ixdania.contact.R.id.toolbar)
            .navigationBarColorInt(Color.WHITE)
            .init()

        //导航标题和顶部toobar
        var toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        var toobar: androidx.appcompat.widget.Toolbar = findViewById(com.ixdania.contact.R.id.toolbar)

        // The title text is copied into the Toolbar and then cleared in the layout view, so it is
        // not shown twice.
        toobar.title = toolbarTitle.text
        toolbarTitle.text = ""

        (getToolbarTitleView(toobar))?.setBoldText(true)
    }

    /**
     * 获取ToolbarTitleView
     * @param rootView
     * @return
     */
    private fun getToolbarTitleView(rootView: Toolbar?): TextView? {
        // The action bar title is tried first, with the Toolbar's title as the fallback; with no
        // title at all there is nothing to match, so null is returned.
        var title: CharSequence? = supportActionBar?.title
        if (TextUtils.isEmpty(title)) {
            title = rootView!!.title
            if (TextUtils.isEmpty(title)) {
                return null
            }
        }

        var textView: TextView? = null
        val childCount = rootView!!.childCount
        for (i in 0 until childCount) {
            val child: View? = rootView.getChildAt(i)
            // Only TextView children can be the title view.
            if (child == null || child !is TextView) {
                continue
            }
            textView = child
            val text = textView.text
            // The title view that the Toolbar makes has no id (-1 is View.NO_ID), which sets it
            // apart from views declared in a layout with an id, even when their text matches.
            if (!TextUtils.isEmpty(text) && title!!.equals(text) && child.id == -1) {
                return textView
            }
        }
        return null
    }
}
