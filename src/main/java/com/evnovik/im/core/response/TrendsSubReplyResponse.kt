package com.evnovik.im.core.response

import com.evnovik.im.core.model.trend.TrendsReplySubModel

/**
 * One page of the replies to a comment.
 */
data class TrendsSubReplyResponse(
    var rows: List<TrendsReplySubModel>? = null,
    var pageNo: Int? = null
)
