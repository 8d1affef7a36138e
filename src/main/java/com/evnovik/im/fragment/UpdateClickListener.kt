/*
 * Positive button of the optional update dialog. It requests the Constants.WRITE_READ permissions
 * and passes the result and the dialog to DownloadPermissionConsumer, which closes the dialog.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.core.model.VersionResponse

internal class UpdateClickListener(internal val callback: CheckNewVersionCallback, internal val data: VersionResponse.Data) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        callback.fragment.rxPermissions!!.request(*Constants.WRITE_READ)
            .subscribe(DownloadPermissionConsumer(this, dialog))
    }
}
