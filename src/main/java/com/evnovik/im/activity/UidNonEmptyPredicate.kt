/*
 * Keeps only friends whose uid is neither null nor empty.
 */
package com.evnovik.im.activity

import com.annimon.stream.function.Predicate
import com.evnovik.im.core.database.FriendInfo

internal object UidNonEmptyPredicate : Predicate<FriendInfo> {
    override fun test(t: FriendInfo): Boolean = !t.uid.isNullOrEmpty()

}
