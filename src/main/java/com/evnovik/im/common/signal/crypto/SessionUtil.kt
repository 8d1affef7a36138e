/*
 * Thin wrappers that create a new session store on each call to check, archive or delete libsignal
 * sessions.
 */
package com.evnovik.im.common.signal.crypto

import com.evnovik.im.common.signal.storage.TextSecureSessionStore

import java.io.IOException

import org.whispersystems.libsignal.SignalProtocolAddress

object SessionUtil {

    fun hasSession(id: String): Boolean {
        val sessionStore = TextSecureSessionStore()
        // Only device id 1 is checked for this contact.
        return sessionStore.containsSession(SignalProtocolAddress(id, 1))
    }

    @Throws(IOException::class)
    fun archiveSiblingSessions(address: SignalProtocolAddress?) {
        val sessionStore = TextSecureSessionStore()
        sessionStore.archiveSiblingSessions(address)
    }

    @Throws(IOException::class)
    fun archiveAllSessions() {
        val sessionStore = TextSecureSessionStore()
        sessionStore.archiveAllSessions()
    }

    /** Forgets every session with that contact, so the next message starts a new one. */
    fun deleteSession(id: String?) {
        if (id == null) return
        // Removes the sessions for every device under this name, not only device 1.
        TextSecureSessionStore().deleteAllSessions(id)
    }
}
