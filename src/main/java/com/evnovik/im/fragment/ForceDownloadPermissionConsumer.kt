/*
 * Same flow as DownloadPermissionConsumer, but for the forced update: a permission result comes in
 * and an APK download goes out, with the same arguments, including false.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface
import io.reactivex.functions.Consumer

internal class ForceDownloadPermissionConsumer(private val listener: ForceUpdateClickListener, private val dialog: DialogInterface): Consumer<Boolean> {

    override fun accept(granted: Boolean?) {
        // The dialog is dismissed before the check, so a denial also closes it.
        dialog.dismiss()
        if (granted!!) {
            listener.callback.fragment.doDownloadApk(
                listener.data.versionUrl,
                "${listener.data.fileName}.apk",
                listener.data.versionNo,
                false
            )
        }
    }
}
