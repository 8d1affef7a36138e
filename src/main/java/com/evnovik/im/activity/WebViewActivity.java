/*
 * Hands a web address to whatever app can view it and closes itself when one is found; if none
 * resolves, the activity stays open. Back presses step through the WebView's history first.
 * Companion.start passes the address under web_url.
 */
package com.evnovik.im.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WebViewActivity extends BaseToolbarActivity {

    private static final String WEB_URL_KEY = "web_url";
    public static final Companion Companion = new Companion(null);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = this.getIntent().getStringExtra("web_url");
        Uri uri = null;


        if (url != null && !url.startsWith("http")) {
            uri = Uri.parse("http://" + url);
        } else if (url != null) {
            uri = Uri.parse(url);
        }

        // A null url leaves uri null, so the intent carries no data.
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            this.startActivity(intent);
            // Finishing right after the handoff keeps this screen out of the back stack.
            this.finish();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView history and leaves the screen only when none is left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean handled;
            if (((WebView) this.findViewById(R.id.webView)).canGoBack()) {
                ((WebView) this.findViewById(R.id.webView)).goBack();
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }

            return handled;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final void start(Context context, String url) {
            // The extra key matches WEB_URL_KEY and the literal read in onCreate.
            context.startActivity((new Intent(context, WebViewActivity.class)).putExtra("web_url", url));
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
