/*
 * When run with a non-null id that WaitingMessageDao still holds, stops and reconnects the socket;
 * otherwise does nothing.
 */
package com.evnovik.im.helper

import com.evnovik.im.core.database.dao.WaitingMessageDao

internal class ReconnectIfWaitingRunnable(private val id: String?) : Runnable {

    override fun run() {
        if (id != null) {
            if (WaitingMessageDao.isExist(id)) {
                SocketHelper.stop()
                SocketHelper.reconnect()
            }
        }
    }
}
