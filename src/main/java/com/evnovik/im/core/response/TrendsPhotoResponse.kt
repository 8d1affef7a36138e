package com.evnovik.im.core.response

import com.evnovik.im.core.model.trend.TrendsModel

/**
 * One page of the user's trends with pictures (the album).
 */
data class TrendsPhotoResponse(
    var rows: List<TrendsModel>? = null,
    var pageNo: Int? = null
)
