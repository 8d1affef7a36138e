/*
 * Keeps one local identity key pair per numeric id in a SharedPreferences file whose name is a
 * prefix plus that id, with both keys stored as Base64 strings. getIdentityKeyPair is the entry
 * point. On first use it generates a pair, commits both halves, archives every session and records
 * the public key as a verified identity under the id. Later calls rebuild the pair from the stored
 * strings. getIdentityKey throws when no key is stored, so a key must already exist; remove
 * deletes both entries, so the next getIdentityKeyPair creates a fresh pair.
 */
package com.evnovik.im.common.signal.crypto

import android.content.Context

import com.evnovik.im.common.utils.Base64
import com.evnovik.im.core.database.IdentityRecords

import java.io.IOException

import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.InvalidKeyException
import org.whispersystems.libsignal.ecc.Curve
import org.whispersystems.libsignal.util.KeyHelper

object IdentityKeyUtil {
    /**
     * Each id gets its own file; for example, id 42 uses this prefix followed by 42.
     */
    private const val IDENTITY_PREFERENCES_NAME = "Secure_Preferences_"
    private const val IDENTITY_PUBLIC_KEY_PREF = "pref_identity_public_v3"
    private const val IDENTITY_PRIVATE_KEY_PREF = "pref_identity_private_v3"

    fun hasIdentityKey(context: Context, id: Long): Boolean {
        // Mode 0 is Context.MODE_PRIVATE.
        val sharedPreferences = context.getSharedPreferences(IDENTITY_PREFERENCES_NAME + id, 0)
        // Both entries must exist. Otherwise getIdentityKeyPair generates a new pair.
        return (sharedPreferences.contains(IDENTITY_PUBLIC_KEY_PREF) && sharedPreferences.contains(IDENTITY_PRIVATE_KEY_PREF)
                && sharedPreferences.getString(IDENTITY_PUBLIC_KEY_PREF, null) != null)
    }

    fun getIdentityKeyPair(context: Context, id: Long): IdentityKeyPair {
        return if (!hasIdentityKey(context, id)) {
            val identityKeyPair = KeyHelper.generateIdentityKeyPair()
            save(context, IDENTITY_PUBLIC_KEY_PREF, Base64.encodeBytes(identityKeyPair.publicKey.serialize()), id)
            save(context, IDENTITY_PRIVATE_KEY_PREF, Base64.encodeBytes(identityKeyPair.privateKey.serialize()), id)
            // All sessions are archived only after both keys are committed, so an IOException here
            // propagates with the new keys already saved.
            SessionUtil.archiveAllSessions()
            // The own public key is recorded as VERIFIED, first use and non-blocking, under the
            // id's decimal string.
            IdentityHelper.saveIdentity(id.toString(), Base64.encodeBytes(identityKeyPair.publicKey.serialize()), IdentityRecords.VerifiedStatus.VERIFIED, true, System.currentTimeMillis(),
                true)
            identityKeyPair
        } else {
            // The public half comes from getIdentityKey, and the private half is decoded from
            // Base64 into a Curve private key.
            IdentityKeyPair(getIdentityKey(context, id), Curve.decodePrivatePoint(Base64.decode(retrieve(context, IDENTITY_PRIVATE_KEY_PREF, id))))
        }
    }

    fun getIdentityKey(context: Context, id: Long): IdentityKey {
        if (!hasIdentityKey(context, id)) {
            throw AssertionError("There isn't one!")
        }

        try {
            // Decoding and parsing errors are rethrown as AssertionError, so callers get an Error
            // and not a checked exception.
            return IdentityKey(Base64.decode(retrieve(context, IDENTITY_PUBLIC_KEY_PREF, id)), 0)
        } catch (e: IOException) {
            throw AssertionError(e)
        } catch (e: InvalidKeyException) {
            throw AssertionError(e)
        }
    }

    private fun save(context: Context, key: String, value: String, id: Long) {
        val editor = context.getSharedPreferences(IDENTITY_PREFERENCES_NAME + id, 0).edit()
        editor.putString(key, value)
        // commit writes synchronously and returns false on failure, which is turned into an
        // AssertionError.
        if (!editor.commit()) throw AssertionError("failed to save identity key/value to shared preferences")
    }

    fun remove(context: Context, id: Long) {
        val editor = context.getSharedPreferences(IDENTITY_PREFERENCES_NAME + id, 0).edit()
        editor.remove(IDENTITY_PUBLIC_KEY_PREF)
        // Both entries are removed in one commit, after which hasIdentityKey returns false for
        // this id.
        editor.remove(IDENTITY_PRIVATE_KEY_PREF)
        if (!editor.commit()) throw AssertionError("failed to save identity key/value to shared preferences")
    }

    private fun retrieve(context: Context, key: String, id: Long): String? {
        val sharedPreferences = context.getSharedPreferences(IDENTITY_PREFERENCES_NAME + id, 0)
        return sharedPreferences.getString(key, null)
    }

}
