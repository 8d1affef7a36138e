package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

/** A Signal one-time pre-key of this device: its id and the serialized PreKeyRecord (Base64). */
class OneTimePreKeys(
    var keyId: Int = 0,
    var record: String? = null
) : DataSupport()
