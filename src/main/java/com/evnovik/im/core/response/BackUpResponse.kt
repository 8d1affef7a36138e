package com.evnovik.im.core.response

/**
 * The user's chat backup on the server: the id of the archive file (null when there is none) and
 * when it was made.
 */
data class BackUpResponse(
    var fileId: String? = null,
    var recordDate: Long? = null
)
