/*
 * start puts the notice id and a title into the intent. onCreate shows that title at once.
 * initView asks the server for the notice by id, then replaces the title with the server's when it
 * has one and renders the content as HTML in the WebView. A failed request only shows its message.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ChatSystemDetailModel
import com.evnovik.im.helper.ChatInterface

/**
 * One notice of the official account: its title, and its content read by id from the server (M5).
 * Articles in chats and favorites that open in the app carry this id as their url.
 */
class SystemNoticeDetailActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra gives an empty title.
        title = intent.getStringExtra(TITLE_KEY) ?: ""
        setContentView(R.layout.activity_system_notice_detail)
    }

    override fun initView() {
        // Without an id nothing is requested and the page stays empty.
        val id = intent.getStringExtra(URL_KEY) ?: return
        ChatInterface.getSystemNoticeDetail(id, object : BaseRequestCallback<ChatSystemDetailModel>() {
            override fun onSuccess(t: ChatSystemDetailModel) {
                // The title passed in is replaced only when the server sends a non-null one.
                t.title?.let { title = it }
                findViewById<WebView>(R.id.webView)
                    .loadDataWithBaseURL(null, t.content ?: "", "text/html", "utf-8", null)
            }

            override fun onFailure(code: Int?, message: String?) {
                // A failure without a message shows no toast.
                message?.let { toast(it) }
            }
        })
    }

    companion object {
        private const val URL_KEY = "url"
        private const val TITLE_KEY = "title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, SystemNoticeDetailActivity::class.java)
                    .putExtra(URL_KEY, url)
                    .putExtra(TITLE_KEY, title)
            )
        }
    }
}
