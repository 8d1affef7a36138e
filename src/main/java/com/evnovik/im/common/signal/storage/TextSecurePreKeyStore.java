/*
 * Each key id maps to one row in its table, matched with the keyId=? query, holding the library
 * record serialized and Base64-encoded. Loads decode the row back into a PreKeyRecord or
 * SignedPreKeyRecord. Stores delete any row with that id before saving a new one, and every method
 * runs under one static lock.
 */
package com.evnovik.im.common.signal.storage;

import com.evnovik.im.common.utils.Base64;
import com.evnovik.im.core.database.OneTimePreKeys;
import com.evnovik.im.core.database.SignedPreKeys;

import org.litepal.crud.DataSupport;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.PreKeyStore;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyStore;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * This device's one-time and signed pre-keys, kept in the OneTimePreKeys and SignedPreKeys
 * tables (serialized records as Base64).
 */
public class TextSecurePreKeyStore implements PreKeyStore, SignedPreKeyStore {
    /**
     * Static, so all instances and both tables share one lock, and their delete-then-save steps
     * never interleave.
     */
    private static final Object LOCK = new Object();

    @Override
    public PreKeyRecord loadPreKey(int preKeyId) throws InvalidKeyIdException {
        synchronized (LOCK) {
            // The int id is bound as text; findFirst returns null when no row matches.
            OneTimePreKeys row = DataSupport.where("keyId=?", String.valueOf(preKeyId)).findFirst(OneTimePreKeys.class);
            // An absent row and a row with a null record both throw InvalidKeyIdException.
            if (row == null || row.getRecord() == null) throw new InvalidKeyIdException("No such pre key: " + preKeyId);
            try {
                return new PreKeyRecord(Base64.decode(row.getRecord()));
            } catch (IOException e) {
                // Bytes that do not parse as a record are reported through the same exception,
                // with the parse error as cause.
                throw new InvalidKeyIdException(e);
            }
        }
    }

    @Override
    public void storePreKey(int preKeyId, PreKeyRecord record) {
        synchronized (LOCK) {
            // Deleting first keeps at most one row per id, so storing an existing id replaces its
            // record.
            DataSupport.deleteAll(OneTimePreKeys.class, "keyId=?", String.valueOf(preKeyId));
            new OneTimePreKeys(preKeyId, Base64.encodeBytes(record.serialize())).save();
        }
    }

    @Override
    public boolean containsPreKey(int preKeyId) {
        synchronized (LOCK) {
            // Counts rows rather than loading them, so a row whose record cannot be parsed still
            // counts as present.
            return DataSupport.where("keyId=?", String.valueOf(preKeyId)).count(OneTimePreKeys.class) > 0;
        }
    }

    @Override
    public void removePreKey(int preKeyId) {
        synchronized (LOCK) {
            // Removing an id with no row changes nothing and raises no error.
            DataSupport.deleteAll(OneTimePreKeys.class, "keyId=?", String.valueOf(preKeyId));
        }
    }

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int signedPreKeyId) throws InvalidKeyIdException {
        synchronized (LOCK) {
            SignedPreKeys row = DataSupport.where("keyId=?", String.valueOf(signedPreKeyId)).findFirst(SignedPreKeys.class);
            // Same rules as loadPreKey, applied to the SignedPreKeys table.
            if (row == null || row.getRecord() == null) throw new InvalidKeyIdException("No such signed pre key: " + signedPreKeyId);
            try {
                return new SignedPreKeyRecord(Base64.decode(row.getRecord()));
            } catch (IOException e) {
                throw new InvalidKeyIdException(e);
            }
        }
    }

    @Override
    public List<SignedPreKeyRecord> loadSignedPreKeys() {
        synchronized (LOCK) {
            List<SignedPreKeyRecord> records = new LinkedList<>();
            for (SignedPreKeys row : DataSupport.findAll(SignedPreKeys.class)) {
                try {
                    records.add(new SignedPreKeyRecord(Base64.decode(row.getRecord())));
                } catch (IOException e) {
                    // A row that fails to parse is logged and skipped, so one bad row does not
                    // hide the others.
                    android.util.Log.w("TextSecurePreKeyStore", e);
                }
            }
            return records;
        }
    }

    @Override
    public void storeSignedPreKey(int signedPreKeyId, SignedPreKeyRecord record) {
        synchronized (LOCK) {
            // Same replace-by-id step as storePreKey.
            DataSupport.deleteAll(SignedPreKeys.class, "keyId=?", String.valueOf(signedPreKeyId));
            new SignedPreKeys(signedPreKeyId, Base64.encodeBytes(record.serialize())).save();
        }
    }

    @Override
    public boolean containsSignedPreKey(int signedPreKeyId) {
        synchronized (LOCK) {
            return DataSupport.where("keyId=?", String.valueOf(signedPreKeyId)).count(SignedPreKeys.class) > 0;
        }
    }

    @Override
    public void removeSignedPreKey(int signedPreKeyId) {
        synchronized (LOCK) {
            DataSupport.deleteAll(SignedPreKeys.class, "keyId=?", String.valueOf(signedPreKeyId));
        }
    }
}
