package com.evnovik.im.utils;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

import io.reactivex.functions.Consumer;

import java.io.File;

import rx_activity_result2.Result;

/**
 * Receives the result of the unknown-sources settings screen. On this path the install only starts
 * after RESULT_OK.
 */
final class ApplicationUtils$InstallPermissionResultConsumer<T> implements Consumer<Result<Activity>> {
    final Function0 callback;
    final Activity activity;
    final File file;

    ApplicationUtils$InstallPermissionResultConsumer(Function0 callback, Activity activity, File file) {
        this.callback = callback;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void accept(Result<Activity> result) {
        // Any other result shows the explanation dialog again instead of installing.
        if (result.resultCode() == Activity.RESULT_OK) {
            callback.invoke();
        }else{
            ApplicationUtils.INSTANCE.showInstallDialog(activity,file);
        }
    }
}
