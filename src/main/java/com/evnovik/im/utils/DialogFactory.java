/*
 * Builds and caches one alert dialog per activity for session-ending server statuses, choosing the
 * message from the status code. getDialog creates the dialog only on the first request for an
 * activity; removeDialog must be called to drop it so a later call builds a new one.
 */
package com.evnovik.im.utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evnovik.im.R;
import com.evnovik.im.application.MyApplication;
import com.evnovik.im.common.utils.DialogHelper;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;

public final class DialogFactory {

    public static final DialogFactory INSTANCE = new DialogFactory();


    private DialogFactory() {
    }

    // One dialog per activity, keyed by the activity's toString()
    private static Map<String, AlertDialog> pool = new HashMap<>();

    public final AlertDialog getDialog(Activity activity, DialogInterface.OnClickListener onClick, int status) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onClick, "onClick");
        // A cached dialog is returned as is, so a later call with a different status or listener
        // still gets the first message and onClick.
        AlertDialog dialog = pool.get(activity.toString());
        if (dialog == null) {
            String message;
            switch (status) {
                // account banned
                case -10005:
                    message = MyApplication.getInstance().getString(R.string.account_banned_tip);
                    break;
                // logged in on another client
                case -10000:
                    message = MyApplication.getInstance().getString(R.string.your_account_other_client_login_please_login);
                    break;
                // Unknown statuses get an empty message.
                default:
                    message = "";
                    break;
                // token expired
                case 401:
                    message = MyApplication.getInstance().getString(R.string.token_expired_login_again);
                    break;
            }
            dialog = DialogHelper.INSTANCE.showSimpleDialog(activity, message, onClick, false);
            pool.put(activity.toString(), dialog);
        }

        return dialog;
    }

    /**
     * The pool holds the dialog, and through it the activity, until this runs.
     */
    public final void removeDialog(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        pool.remove(activity.toString());
    }
}
