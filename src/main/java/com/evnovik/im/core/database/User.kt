package com.evnovik.im.core.database

import java.io.Serializable

/**
 * A person mentioned with @ in a message or a draft (atModelList, draftJSON); also the span that
 * marks the mention in the input text.
 */
class User(
    var userId: String = "",
    var userName: String? = null
) : Serializable
