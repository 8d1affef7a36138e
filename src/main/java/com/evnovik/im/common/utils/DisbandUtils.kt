/*
 * Starts each room deletion on a new thread and returns its future; the lazily read user id tells
 * DeleteRunnable whose message files to keep.
 */
package com.evnovik.im.common.utils

import com.evnovik.im.common.listener.ListenableFuture
import com.evnovik.im.common.listener.SettableFuture

object DisbandUtils {

    internal val userId: String by lazy { AppSharePre.getId() }

    fun delete(roomId: String, softDelete: Boolean = false): ListenableFuture<Boolean> {
        val future = SettableFuture<Boolean>()
        var result = false
        Thread(DeleteRunnable(softDelete, roomId, result, future)).start()
        return future
    }
}
