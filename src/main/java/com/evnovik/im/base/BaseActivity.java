package com.evnovik.im.base;

import android.view.View;

import com.evnovik.im.common.activity.CommonActivity;

/**
 * The base of full-screen screens without the app toolbar: initView runs once the layout is set.
 */
public abstract class BaseActivity extends CommonActivity {
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initView();
    }
}
