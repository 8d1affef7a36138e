package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

/** A Signal session with one device of a contact: address, device id and the serialized SessionRecord (Base64). */
class SessionRecords(
    var address: String? = null,
    var deviceId: Int = 0,
    var record: String? = null
) : DataSupport()
