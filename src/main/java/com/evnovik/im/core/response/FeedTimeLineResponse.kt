package com.evnovik.im.core.response

import com.evnovik.im.core.model.trend.TrendsModel

/**
 * One page of trends (time line, discover or one user's trends).
 */
data class FeedTimeLineResponse(
    var rows: List<TrendsModel>? = null,
    var pageNo: Int? = null
)
