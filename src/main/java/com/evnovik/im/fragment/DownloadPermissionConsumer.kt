/*
 * Receives the permission result for the optional update and, if it was granted, starts the APK
 * download from the version data.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface
import io.reactivex.functions.Consumer

internal class DownloadPermissionConsumer(private val listener: UpdateClickListener, private val dialog: DialogInterface): Consumer<Boolean> {

    override fun accept(granted: Boolean?) {
        // The dialog is dismissed first, so a denial also closes it.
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
