/*
 * Copies a WebView's title and load progress onto a WebViewActivity. Non-empty titles become the
 * activity title, and the progress bar shows the percentage until it reaches 100, then hides.
 */
package com.rendara.bluebean

import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar

class WebViewChromeClient(private val activity: WebViewActivity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView, title: String) {
        // 设置网页标题
        if (!activity.isFinishing && !TextUtils.isEmpty(title)) {
            activity.setTitle(title)
        }
        super.onReceivedTitle(view, title)
    }

    /**
     * 加载进度
     */
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        if (newProgress>=100){
            activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }else{
            // Shown again when a new load starts after an earlier one finished and hid the bar.
            if (activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE){
                activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            activity.findViewById<ProgressBar>(R.id.progressBar).progress = newProgress
        }
    }
}
