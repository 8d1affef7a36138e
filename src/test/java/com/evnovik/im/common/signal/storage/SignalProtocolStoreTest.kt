/*
 * Builds a libsignal session between two SignalProtocolStoreImpl instances, for accounts 1001 and
 * 1002, and checks what those stores keep in storage. Before each test, setUp initialises
 * AppContextWrapper and switches to a fresh database, so sessions, pre-keys and identities never
 * carry over between tests. bundleOf puts Bob's private pre-keys in his store and returns the
 * matching public bundle, which Alice's SessionBuilder then processes. The tests encrypt and
 * decrypt through SessionCipher, and build new stores or call IdentityHelper to show that the
 * state lives in storage rather than in the store object.
 */
package com.evnovik.im.common.signal.storage

import com.evnovik.im.AppTestRunner
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.signal.crypto.IdentityHelper
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.core.database.dao.freshDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.whispersystems.libsignal.SessionBuilder
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.ecc.Curve
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import org.whispersystems.libsignal.protocol.SignalMessage
import org.whispersystems.libsignal.state.PreKeyBundle
import org.whispersystems.libsignal.state.PreKeyRecord
import org.whispersystems.libsignal.state.SignedPreKeyRecord
import org.whispersystems.libsignal.util.KeyHelper

/** End-to-end chats: two accounts' Signal stores kept in the app's database and preferences. */
@RunWith(AppTestRunner::class)
class SignalProtocolStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        AppContextWrapper.init(app)
        freshDatabase()
    }

    /** Bob's published keys: identity, a signed pre-key and one one-time pre-key, stored on his side. */
    private fun bundleOf(bob: SignalProtocolStoreImpl): PreKeyBundle {
        val identity = bob.identityKeyPair
        // Pre-key id 7 must match the id in the bundle below, because Bob's store looks up the
        // private key by that id when the first message arrives.
        val preKey = PreKeyRecord(7, Curve.generateKeyPair())
        bob.storePreKey(7, preKey)
        val signedPair = Curve.generateKeyPair()
        val signature = Curve.calculateSignature(identity.privateKey, signedPair.publicKey.serialize())
        // The signed pre-key is signed with Bob's identity private key over its serialized public
        // key. SessionBuilder.process checks this signature against the bundle's identity key and
        // rejects the bundle if it does not match.
        bob.storeSignedPreKey(3, SignedPreKeyRecord(3, System.currentTimeMillis(), signedPair, signature))
        // Arguments in order: registration id, device 1 (the device the tests' addresses use),
        // pre-key id 7 and its public key, signed pre-key id 3 with its public key and signature,
        // and the identity public key.
        return PreKeyBundle(bob.localRegistrationId, 1, 7, preKey.keyPair.publicKey, 3, signedPair.publicKey, signature, identity.publicKey)
    }

    @Test
    fun messagesRoundTripAndTheSessionOutlivesTheStore() {
        val alice = SignalProtocolStoreImpl(app, 1001)
        val bob = SignalProtocolStoreImpl(app, 1002)
        val toBob = SignalProtocolAddress("1002", 1)
        val toAlice = SignalProtocolAddress("1001", 1)
        SessionBuilder(alice, toBob).process(bundleOf(bob))

        val first = SessionCipher(alice, toBob).encrypt("hello bob".toByteArray())
        // The first message must be parsed as a PreKeySignalMessage: decrypting it builds Bob's
        // side of the session and uses up pre-key 7.
        val received = SessionCipher(bob, toAlice).decrypt(PreKeySignalMessage(first.serialize()))
        assertEquals("hello bob", String(received))
        // The one-time pre-key is used up once Bob has read the first message.
        assertFalse(bob.containsPreKey(7))

        // Fresh stores read the sessions back from the database and keep talking.
        val reply = SessionCipher(SignalProtocolStoreImpl(app, 1002), toAlice).encrypt("hi alice".toByteArray())
        // Once Bob has a session, his reply is a plain SignalMessage. A new store for 1001 can
        // decrypt it only if Alice's session was saved to the database.
        val read = SessionCipher(SignalProtocolStoreImpl(app, 1001), toBob).decrypt(SignalMessage(reply.serialize()))
        assertEquals("hi alice", String(read))
        // A TextSecureSessionStore built with no arguments sees the same session through the app's
        // storage.
        assertTrue(TextSecureSessionStore().containsSession(toBob))
    }

    @Test
    fun aContactsNewIdentityReplacesTheOldAndEndsTheSession() {
        val alice = SignalProtocolStoreImpl(app, 1001)
        val bob = SignalProtocolStoreImpl(app, 1002)
        val toBob = SignalProtocolAddress("1002", 1)
        SessionBuilder(alice, toBob).process(bundleOf(bob))
        assertTrue(alice.isTrustedIdentity(toBob, bob.identityKeyPair.publicKey, null))
        assertTrue(alice.containsSession(toBob))

        // Bob reinstalls: his new key is recorded and Alice's session with him is archived.
        val newKey = KeyHelper.generateIdentityKeyPair().publicKey
        // A different key for an address that already has a known identity is not trusted until it
        // is saved.
        assertFalse(alice.isTrustedIdentity(toBob, newKey, null))
        // Saves the new key as Base64 of its serialized form for the ids "1002" and "1001". The
        // assertions below show that it replaces Bob's stored identity and ends Alice's session
        // with him.
        IdentityHelper.saveIdentity(app, "1002", "1001", Base64.encodeBytes(newKey.serialize()))
        assertEquals(newKey, alice.getIdentity(toBob))
        assertTrue(alice.isTrustedIdentity(toBob, newKey, null))
        assertFalse(alice.containsSession(toBob))
    }
}
