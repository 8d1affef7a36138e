/*
 * Positive button of the forced update dialog. It requests the Constants.WRITE_READ permissions
 * and hands the result, together with the dialog, to ForceDownloadPermissionConsumer.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.core.model.VersionResponse

internal class ForceUpdateClickListener(internal val callback: CheckNewVersionCallback, internal val data: VersionResponse.Data) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        callback.fragment.rxPermissions!!.request(*Constants.WRITE_READ)
                .subscribe(ForceDownloadPermissionConsumer(this, dialog))
    }
}
