package com.evnovik.im.utils;

import android.app.Activity;
import android.os.Build;

import kotlin.jvm.functions.Function0;

import io.reactivex.functions.Consumer;

import java.io.File;

import rx_activity_result2.Result;

/**
 * Receives the result of the unknown-sources settings screen. On this path the install starts
 * after RESULT_OK or when the permission is already granted.
 */
final class InstallPermissionResultConsumer<T> implements Consumer<Result<Activity>> {
    final Function0 callback;
    final Activity activity;
    final File file;

    InstallPermissionResultConsumer(Function0 callback, Activity activity, File file) {
        this.callback = callback;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void accept(Result<Activity> result) {
        // Otherwise the explanation dialog is shown again instead of installing.
        if (result.resultCode() == Activity.RESULT_OK
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls())) {
            callback.invoke();
        }else{
            ApplicationUtils.INSTANCE.showInstallDialog(activity,file);
        }
    }
}
