package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

/**
 * A socket frame kept until it is handled (LitePal table waitingmessage), found by backId. flag
 * true marks one still waiting; type names the kind of frame ("normal" by default).
 */
class WaitingMessage(
    var backId: String? = null,
    var content: String = "",
    var flag: Boolean = false,
    var type: String? = null
) : DataSupport()
