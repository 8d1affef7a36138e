/*
 * Reads manifest meta-data and installs an APK, handling the unknown-sources grant on Android O
 * and later. installApk installs directly when allowed; otherwise an explanation dialog leads to
 * the per-app settings screen, whose result either runs a callback that calls doInstallApk or
 * shows the dialog again.
 */
package com.evnovik.im.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.evnovik.im.R;
import com.evnovik.im.common.utils.DialogHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;

import rx_activity_result2.RxActivityResult;

public final class ApplicationUtils {

    public static final ApplicationUtils INSTANCE = new ApplicationUtils();

    private ApplicationUtils() {
    }

    /**
     * Returns the meta-data value as text with every double quote removed; a missing key yields
     * the text "null" through String.valueOf.
     */
    public final String getMetaData(Context context, String key) throws PackageManager.NameNotFoundException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "name");
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String valueStr = String.valueOf(applicationInfo.metaData.get(key));
        return StringsKt.replace(valueStr, "\"", "", false);
    }

    final void doInstallApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Before Android N a plain file URI is used; from N on it is a FileProvider content URI
        // whose authority is the package name plus ".fileProvider", which must match a declared
        // provider, with read access granted to the installer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apk), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }
        // Lets the start work when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @SuppressLint("CheckResult")
    @RequiresApi(api = Build.VERSION_CODES.O)
    final void startInstallPermissionSettingActivity(Activity activity, File file, Function0<Unit> callback) {
        // The package: URI opens this app's own unknown-sources toggle;
        // InstallPermissionResultConsumer then runs callback or shows the install dialog again.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
        RxActivityResult.on(activity)
                .startIntent(intent)
                .subscribe(new InstallPermissionResultConsumer(callback, activity, file));
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    final void showInstallDialog(Activity activity, File file) {
        String message = activity.getString(R.string.install_application_need_open_unkown_permission_tips);
        DialogHelper.INSTANCE.showSimpleDialog(activity, message, new InstallDialogClickListener(activity, file), false).show();
    }


    public final void installApk(Activity activity, File apk) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(apk, "apk");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the grant only the dialog is shown here; installing happens later through
            // the settings flow.
            boolean b = activity.getPackageManager().canRequestPackageInstalls();
            if (!b) {
                showInstallDialog(activity, apk);
                return;
            }
        }
        doInstallApk(activity, apk);
    }
}
