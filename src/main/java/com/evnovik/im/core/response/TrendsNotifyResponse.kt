package com.evnovik.im.core.response

import com.evnovik.im.core.model.trend.TrendsNotifyModel

/**
 * One page of notices about the user's trends (likes, comments).
 */
data class TrendsNotifyResponse(
    var rows: MutableList<TrendsNotifyModel>? = null,
    var pageNo: Int? = null
)
