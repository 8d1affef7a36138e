/*
 * Receives the storage permission result requested by selectDocument. It either opens a document
 * picker for the held activity and request code or tells the user the permission is needed.
 */
package com.evnovik.im.common.utils;

import android.app.Activity;

import com.evnovik.im.common.R;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.functions.Consumer;

final class StoragePermissionConsumer<T> implements Consumer<Boolean> {
    final Activity activity;
    final int requestCode;

    StoragePermissionConsumer(Activity activity, int requestCode) {

        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public final void accept(Boolean granted) {
        // areEqual treats a null result as not granted.
        if (Intrinsics.areEqual(granted, true)) {
            // Accepts any type but lists the application, text and audio families so the picker
            // can filter to them.
            AttachmentManager.INSTANCE.selectMediaType(activity, "*/*", new String[]{"application/*", "text/*", "audio/*"}, requestCode);
        } else {
            ToastUtils.getInstance().shortToast(activity.getString(R.string.AttachmentManager_signal_requires_the_external_storage_permission_in_order_to_attach_photos_videos_or_audio));
        }
    }
}
