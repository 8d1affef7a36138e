package com.evnovik.im.core.database

/**
 * The Signal identity key of a contact (LitePal table identityrecords), stored under address (the
 * user id); verified holds a VerifiedStatus, first_use and nonblocking_approval are 0 or 1.
 */
class IdentityRecords(
    var address: String? = null,
    var key: String? = null,
    var timestamp: Long = 0,
    var verified: Int = 0,
    var first_use: Int = 0,
    var nonblocking_approval: Int = 0
) : BaseRecord<IdentityRecords>() {

    override fun keyWhere(): Array<String?> = arrayOf("address=?", address)

    enum class VerifiedStatus {
        DEFAULT, VERIFIED, UNVERIFIED;

        fun toInt(): Int = ordinal
    }
}
