/*
 * Runnable that requests the friend list with an empty callback, then the group list.
 */
package com.evnovik.im.activity

import com.evnovik.im.helper.MessageHelper

internal object SyncListsTask : Runnable {

    override fun run() {
        MessageHelper.getFriendList(true) {

        }
        MessageHelper.getGroupList(true)
    }
}
