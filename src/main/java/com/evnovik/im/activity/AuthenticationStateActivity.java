/*
 * Shows the authentication result screen: onCreate inflates its layout, and initView keeps the
 * base setup and then sets the toolbar title.
 */
package com.evnovik.im.activity;

import android.os.Bundle;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;

public final class AuthenticationStateActivity extends BaseToolbarActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_state);
    }

    @Override
    protected void initView() {
        super.initView();
        String title = this.getString(R.string.authentication_result);
        this.setTitle((CharSequence)title);
    }
}
