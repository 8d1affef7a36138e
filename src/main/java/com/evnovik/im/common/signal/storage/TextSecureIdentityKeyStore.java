package com.evnovik.im.common.signal.storage;

import android.content.Context;

import com.evnovik.im.common.signal.crypto.IdentityHelper;
import com.evnovik.im.common.signal.crypto.IdentityKeyUtil;
import com.evnovik.im.common.utils.Base64;
import com.evnovik.im.common.utils.TextSecurePreferences;
import com.evnovik.im.core.database.IdentityRecords;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.state.IdentityKeyStore;

/**
 * The identity keys: this account's own key pair (IdentityKeyUtil) and the keys of contacts
 * (IdentityRecords, by user id). A contact's first key is trusted on first use; a changed key
 * replaces the stored one.
 */
public class TextSecureIdentityKeyStore implements IdentityKeyStore {
    private static final Object LOCK = new Object();
    private final Context context;
    private final long id;

    public TextSecureIdentityKeyStore(Context context, long id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        return IdentityKeyUtil.INSTANCE.getIdentityKeyPair(context, id);
    }

    @Override
    public int getLocalRegistrationId() {
        return TextSecurePreferences.getLocalRegistrationId(context, id);
    }

    private static IdentityKey stored(String address) {
        IdentityRecords record = IdentityHelper.INSTANCE.getRecord(address);
        if (record == null || record.getKey() == null) return null;
        try {
            return new IdentityKey(Base64.decode(record.getKey()), 0);
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    /** Stores the contact's key; true when it replaced a different one. */
    @Override
    public boolean saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        synchronized (LOCK) {
            IdentityKey current = stored(address.getName());
            if (identityKey.equals(current)) return false;
            IdentityHelper.INSTANCE.saveIdentity(address.getName(), Base64.encodeBytes(identityKey.serialize()),
                    IdentityRecords.VerifiedStatus.DEFAULT, current == null, System.currentTimeMillis(), true);
            return current != null;
        }
    }

    /** A contact's key is trusted when none is stored yet or it is the stored one. */
    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, Direction direction) {
        synchronized (LOCK) {
            IdentityKey current = stored(address.getName());
            return current == null || current.equals(identityKey);
        }
    }

    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        return stored(address.getName());
    }
}
