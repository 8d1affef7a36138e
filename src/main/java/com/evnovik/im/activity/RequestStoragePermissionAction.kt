package com.evnovik.im.activity

/**
 * Requests read and write external storage through the activity's rxPermissions and subscribes an
 * ImagePickPermissionConsumer; rxPermissions must be non-null, or the !! throws.
 */
class RequestStoragePermissionAction(val callback: InputBarCallback) : () -> Unit {
    override fun invoke() {
        this.callback.activity.rxPermissions!!
            .request(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
            .subscribe(
                ImagePickPermissionConsumer(
                    this
                )
            )
    }
}
