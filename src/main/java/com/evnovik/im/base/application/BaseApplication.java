package com.evnovik.im.base.application;

import android.app.Application;
import android.content.res.Configuration;

import com.evnovik.im.common.context.AppContextWrapper;

/**
 * The application base: makes the application context available to the utilities
 * (AppContextWrapper) before anything else runs.
 */
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        AppContextWrapper.Companion.init(this);
        super.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
