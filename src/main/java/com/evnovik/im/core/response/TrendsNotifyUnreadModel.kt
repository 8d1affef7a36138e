package com.evnovik.im.core.response

/**
 * The number of unread trend notices.
 */
data class TrendsNotifyUnreadModel(
    var count: Int? = null
)
