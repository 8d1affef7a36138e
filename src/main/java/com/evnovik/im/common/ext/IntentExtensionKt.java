/*
 * Launches activities by class from a Context, Activity or Fragment, with or without a request
 * code, and opens a URL through an ACTION_VIEW intent.
 */
package com.evnovik.im.common.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class IntentExtensionKt {
    public static final <T extends Activity> void startActivity(Context context, Class<T> clazz) {
        context.startActivity(new Intent(context, clazz));
    }

    public static final <T extends Activity> void startActivity(Fragment fragment, Class<T> clazz) {
        // The Intent is built with the fragment's context, so the fragment must be attached when
        // this is called.
        fragment.startActivity(new Intent(fragment.getContext(), clazz));
    }

    public static final <T extends Activity> void startActivityForResult(Activity activity, Class<T> clazz,
            int requestCode) {
        activity.startActivityForResult(new Intent(activity, clazz), requestCode);
    }

    public static final <T extends Activity> void startActivityForResult(Fragment fragment, Class<T> clazz,
            int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), clazz), requestCode);
    }

    /**
     * Reuses the caller's intent and overwrites its action and data. Extras and flags already set
     * on it are kept and sent along.
     */
    public static final void startUrl(Intent intent, Context context, String url) {
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }
}
