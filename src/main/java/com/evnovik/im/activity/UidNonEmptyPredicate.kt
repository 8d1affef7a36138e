package com.evnovik.im.activity

import c.c.a.e.c_2
import com.evnovik.im.core.database.FriendInfo

/**
 * Passes only friends whose uid is neither null nor empty.
 */
internal object UidNonEmptyPredicate : c_2<FriendInfo> {
    override fun test(t: FriendInfo): Boolean = !t.uid.isNullOrEmpty()

}
