/*
 * Mirrors WebView loading into WebViewActivity: progress drives the activity's progress bar, and a
 * received page title becomes the activity title.
 */
package com.evnovik.im.activity;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evnovik.im.R;

public final class ProgressWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        ProgressBar progressBar;
        // At 100 the bar is hidden. Below 100 it is shown again if hidden and set to the value, so
        // 40 shows it at 40 and a later 100 hides it.
        if (newProgress >= 100) {
            progressBar = (ProgressBar) this.activity.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar = (ProgressBar) this.activity.findViewById(R.id.progressBar);
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(newProgress);
        }

    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Titles are skipped while finishing or when empty, so a blank page title keeps the
        // previous one.
        if (!this.activity.isFinishing() && !TextUtils.isEmpty((CharSequence) title)) {
            this.activity.setTitle((CharSequence) title);
        }

        super.onReceivedTitle(view, title);
    }


    final WebViewActivity activity;

    ProgressWebChromeClient(WebViewActivity activity) {
        this.activity = activity;
    }
}
