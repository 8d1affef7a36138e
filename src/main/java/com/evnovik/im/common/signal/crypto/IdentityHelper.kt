/*
 * Stores identity keys for contacts. The first saveIdentity writes one IdentityRecords row for an
 * address, and getRecord reads the first row that matches an address. The Base64 overload decodes
 * a key and passes it to the private saveIdentity. That method records the key through the
 * identity key store and archives any existing session for the address, all under the libsignal
 * session lock.
 */
package com.evnovik.im.common.signal.crypto

import android.content.Context

import com.evnovik.im.common.signal.storage.TextSecureIdentityKeyStore
import com.evnovik.im.common.signal.storage.TextSecureSessionStore
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.core.database.IdentityRecords

import org.litepal.crud.DataSupport
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress

object IdentityHelper {

    /**
     * 保存IdentityKey
     */
    fun saveIdentity(name: String?, identityKeyString: String?, verifiedStatus: IdentityRecords.VerifiedStatus, firstUse: Boolean,
                     timestamp: Long, nonBlockingApproval: Boolean) {
        val identityRecords = IdentityRecords()
        identityRecords.address = name
        identityRecords.key = identityKeyString
        identityRecords.timestamp = timestamp
        // Each flag maps true to 1; false resets the column to its default through setToDefault
        // instead of writing a value.
        if (nonBlockingApproval) {
            identityRecords.nonblocking_approval = 1
        } else {
            identityRecords.setToDefault("nonblocking_approval")
        }
        if (firstUse) {
            identityRecords.first_use = 1
        } else {
            identityRecords.setToDefault("first_use")
        }
        // The verified status is stored as the integer returned by toInt.
        identityRecords.verified = verifiedStatus.toInt()
        identityRecords.replaceSave()
    }

    fun saveIdentity(context: Context, remoteId: String?, userId: String?, identityKey: String?) {
        // The Base64 text is decoded and parsed from offset 0, so malformed input throws in decode
        // or in the IdentityKey constructor before anything is saved.
        saveIdentity(context, remoteId, userId, IdentityKey(Base64.decode(identityKey), 0))
    }

    /**
     * 根据id获取identityKey
     */
    fun getRecord(friend_id: String): IdentityRecords? {
        // Returns null when no row has this address; if several rows match, only the first is
        // returned.
        return DataSupport.where("address=?", friend_id).findFirst(IdentityRecords::class.java)
    }

    /**
     * 保存IdentityKey
     */
    private fun saveIdentity(context: Context, remoteId: String?, userId: String?, identityKey: IdentityKey) {
        // Holding SessionCipher.SESSION_LOCK stops the key save and the session archive from
        // interleaving with other code that takes the same lock.
        synchronized(SessionCipher.SESSION_LOCK) {
            // A null userId selects the store for id 0; otherwise userId must parse as a Long, or
            // toLong throws NumberFormatException.
            val identityKeyStore = if (userId == null) TextSecureIdentityKeyStore(context, 0) else TextSecureIdentityKeyStore(context, userId.toLong())
            val sessionStore = TextSecureSessionStore()
            val address = SignalProtocolAddress(remoteId, 1)

            // The session is archived only when saveIdentity returns true and a session for device
            // 1 already exists; the archived record is then written back to the store.
            if (identityKeyStore.saveIdentity(address, identityKey)) {
                if (sessionStore.containsSession(address)) {
                    val sessionRecord = sessionStore.loadSession(address)
                    sessionRecord.archiveCurrentState()
                    sessionStore.storeSession(address, sessionRecord)
                }
            }
        }
    }
}
