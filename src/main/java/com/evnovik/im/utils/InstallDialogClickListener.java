/*
 * Click listener for the unknown-sources explanation dialog: it dismisses the dialog and opens the
 * install-permission settings screen, passing a callback that installs the stored file once the
 * grant is confirmed.
 */
package com.evnovik.im.utils;

import android.app.Activity;
import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.File;

final class InstallDialogClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final File file;

    InstallDialogClickListener(Activity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Runs once the unknown-sources permission has been granted
        final class PermissionSettingsAction extends Lambda implements Function0 {

            @Override
            public Object invoke() {
                installApkNow();
                return Unit.INSTANCE;
            }

            public final void installApkNow() {
                ApplicationUtils.INSTANCE.doInstallApk(InstallDialogClickListener.this.activity, file);
            }

            PermissionSettingsAction() {
                super(0);
            }
        }
        // The callback installs with the same activity and file this listener was built with, and
        // runs only from InstallPermissionResultConsumer after the settings screen returns.
        ApplicationUtils.INSTANCE.startInstallPermissionSettingActivity(activity, file, new PermissionSettingsAction());
    }


}
