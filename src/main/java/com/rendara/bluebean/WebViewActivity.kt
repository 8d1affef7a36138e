/*
 * Opens a URL passed in the intent. It prefers an outside app that handles ACTION_VIEW and falls
 * back to the in-page WebView only when no app resolves. The back key first steps back through the
 * WebView's history before it leaves the page.
 */
package com.rendara.bluebean

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebView

import base.BaseToolbarActivity

class WebViewActivity : BaseToolbarActivity() {
    companion object {
        private const val WEB_URL_KEY = "web_url"

        fun start(context: Context, url: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java).putExtra(WEB_URL_KEY, url)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val url: String = intent.getStringExtra(WEB_URL_KEY)!!
        val uri = if (!url.startsWith("http")) {
            Uri.parse("http://$url")
        } else {
            Uri.parse(url)
        }
        val intent = Intent(
            Intent.ACTION_VIEW,
            uri
        )
        //判断是否存在可以打开的应用
        if (intent.resolveActivity(packageManager) != null)//存在则使用系统浏览器打开
        {
            startActivity(intent)
            // The page only hands the URL over here, so it closes once the outside app has been
            // started.
            finish()
            return
        }
        val webView = findViewById<WebView>(R.id.webView)
        webView.webChromeClient = WebChromeClient()
        webView.loadUrl(uri.toString())
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so the activity stays open while the WebView still
            // has pages to go back to.
            val consume = if (findViewById<WebView>(R.id.webView).canGoBack()) {
                //优先判断WebView是否可以返回
                findViewById<WebView>(R.id.webView).goBack()
                true
            } else {
                //否则判断activity是否可以返回
                super.onKeyDown(keyCode, event)
            }
            consume
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
