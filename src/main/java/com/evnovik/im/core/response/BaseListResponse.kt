package com.evnovik.im.core.response

/**
 * One page of a list: its rows, the page number and the total count.
 */
data class BaseListResponse<T>(
    var rows: List<T>? = null,
    var pageNo: Int? = null,
    var total: Long? = null
)
