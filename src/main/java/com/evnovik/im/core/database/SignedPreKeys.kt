package com.evnovik.im.core.database

import org.litepal.crud.DataSupport

/** A Signal signed pre-key of this device: its id and the serialized SignedPreKeyRecord (Base64). */
class SignedPreKeys(
    var keyId: Int = 0,
    var record: String? = null
) : DataSupport()
