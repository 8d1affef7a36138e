package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

/**
 * A call notice already handled (LitePal table videomessagedao), by its call messageId; tagType
 * "1" once the call has been written to the chat.
 */
class VideoMessageDao(
    var messageId: Long = 0,
    var tagType: String? = null
) : DataSupport()
