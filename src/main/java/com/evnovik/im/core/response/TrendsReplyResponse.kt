package com.evnovik.im.core.response

import com.evnovik.im.core.model.trend.TrendsReplyModel

/**
 * One page of comments on a trend, and the number of comments in all.
 */
data class TrendsReplyResponse(
    var rows: List<TrendsReplyModel>? = null,
    var pageNo: Int? = null,
    var total: Long? = null
)
