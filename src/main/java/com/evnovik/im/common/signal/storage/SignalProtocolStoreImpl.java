/*
 * Implements the library's whole store interface by delegation. Identity calls go to a
 * TextSecureIdentityKeyStore built for the given context and id, one-time and signed pre-key calls
 * to a TextSecurePreKeyStore, and session calls to a TextSecureSessionStore. Only the identity
 * store receives the id; the other two are created with no arguments. Each method returns its
 * delegate's answer unchanged, so errors and empty results follow the delegate's rules.
 */
package com.evnovik.im.common.signal.storage;

import android.content.Context;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SessionRecord;
import org.whispersystems.libsignal.state.SignalProtocolStore;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;

import java.util.List;

/**
 * The Signal protocol store of account id: identities, pre-keys, signed pre-keys and sessions,
 * each kept by its TextSecure store.
 */
public class SignalProtocolStoreImpl implements SignalProtocolStore {
    private final TextSecureIdentityKeyStore identityKeyStore;
    private final TextSecurePreKeyStore preKeyStore = new TextSecurePreKeyStore();
    private final TextSecureSessionStore sessionStore = new TextSecureSessionStore();

    public SignalProtocolStoreImpl(Context context, long id) {
        this.identityKeyStore = new TextSecureIdentityKeyStore(context, id);
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        return identityKeyStore.getIdentityKeyPair();
    }

    @Override
    public int getLocalRegistrationId() {
        return identityKeyStore.getLocalRegistrationId();
    }

    @Override
    public boolean saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        // True only when a different stored key was replaced; a first or unchanged key gives
        // false.
        return identityKeyStore.saveIdentity(address, identityKey);
    }

    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, Direction direction) {
        // Trust on first use: a contact with no stored key, or with the same key, is trusted
        // whatever the direction.
        return identityKeyStore.isTrustedIdentity(address, identityKey, direction);
    }

    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        // Null when no key is stored or the stored text does not decode to a key.
        return identityKeyStore.getIdentity(address);
    }

    @Override
    public PreKeyRecord loadPreKey(int preKeyId) throws InvalidKeyIdException {
        // Throws InvalidKeyIdException for an absent, empty or unparsable row.
        return preKeyStore.loadPreKey(preKeyId);
    }

    @Override
    public void storePreKey(int preKeyId, PreKeyRecord record) {
        // Replaces any row with the same id.
        preKeyStore.storePreKey(preKeyId, record);
    }

    @Override
    public boolean containsPreKey(int preKeyId) {
        return preKeyStore.containsPreKey(preKeyId);
    }

    @Override
    public void removePreKey(int preKeyId) {
        preKeyStore.removePreKey(preKeyId);
    }

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        // Never null: an absent or unreadable row yields a new empty SessionRecord.
        return sessionStore.loadSession(address);
    }

    @Override
    public List<Integer> getSubDeviceSessions(String name) {
        // Device ids of that name's sessions, leaving out device 1.
        return sessionStore.getSubDeviceSessions(name);
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        sessionStore.storeSession(address, record);
    }

    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        // True only when a row exists and its current state has a sender chain at the current
        // message version.
        return sessionStore.containsSession(address);
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        sessionStore.deleteSession(address);
    }

    @Override
    public void deleteAllSessions(String name) {
        // Removes the sessions of every device of that name.
        sessionStore.deleteAllSessions(name);
    }

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int signedPreKeyId) throws InvalidKeyIdException {
        return preKeyStore.loadSignedPreKey(signedPreKeyId);
    }

    @Override
    public List<SignedPreKeyRecord> loadSignedPreKeys() {
        // Rows that cannot be parsed are left out.
        return preKeyStore.loadSignedPreKeys();
    }

    @Override
    public void storeSignedPreKey(int signedPreKeyId, SignedPreKeyRecord record) {
        preKeyStore.storeSignedPreKey(signedPreKeyId, record);
    }

    @Override
    public boolean containsSignedPreKey(int signedPreKeyId) {
        return preKeyStore.containsSignedPreKey(signedPreKeyId);
    }

    @Override
    public void removeSignedPreKey(int signedPreKeyId) {
        preKeyStore.removeSignedPreKey(signedPreKeyId);
    }
}
