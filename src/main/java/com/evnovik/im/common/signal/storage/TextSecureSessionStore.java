/*
 * Sessions are keyed by contact name and device id, one row each, holding the serialized
 * SessionRecord as Base64. All methods lock one static object. Java monitors are reentrant, so
 * containsSession and the archive methods can call loadSession and storeSession while holding it.
 * Archiving loads a row's record, archives its current state and writes it back through the same
 * delete-then-save step.
 */
package com.evnovik.im.common.signal.storage;

import com.evnovik.im.common.utils.Base64;
import com.evnovik.im.core.database.SessionRecords;

import org.litepal.crud.DataSupport;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.state.SessionRecord;
import org.whispersystems.libsignal.state.SessionStore;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The Signal sessions with the devices of contacts, kept in the SessionRecords table (address,
 * device id, serialized record as Base64).
 */
public class TextSecureSessionStore implements SessionStore {
    /**
     * Static, so every instance shares the lock, just as they share the table.
     */
    private static final Object LOCK = new Object();

    private static SessionRecords find(SignalProtocolAddress address) {
        // The device id is bound as text; the result is null when no row matches both name and
        // device.
        return DataSupport.where("address=? and deviceId=?", address.getName(), String.valueOf(address.getDeviceId()))
                .findFirst(SessionRecords.class);
    }

    /** The stored session, or a fresh empty one. */
    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        synchronized (LOCK) {
            SessionRecords row = find(address);
            if (row != null && row.getRecord() != null) {
                try {
                    // A record that fails to decode is logged and then treated as absent.
                    return new SessionRecord(Base64.decode(row.getRecord()));
                } catch (IOException e) {
                    android.util.Log.w("TextSecureSessionStore", e);
                }
            }
            // Callers cannot tell an absent session from an unreadable one; both get a new empty
            // record.
            return new SessionRecord();
        }
    }

    @Override
    public List<Integer> getSubDeviceSessions(String name) {
        synchronized (LOCK) {
            List<Integer> devices = new LinkedList<>();
            for (SessionRecords row : DataSupport.where("address=?", name).find(SessionRecords.class)) {
                // Device 1 is left out: rows for devices 1, 2 and 3 give [2, 3], and a name with
                // only device 1 gives an empty list.
                if (row.getDeviceId() != 1) devices.add(row.getDeviceId());
            }
            return devices;
        }
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        synchronized (LOCK) {
            // Deleting first keeps one row per name and device, so storing replaces the old
            // record.
            deleteSession(address);
            new SessionRecords(address.getName(), address.getDeviceId(), Base64.encodeBytes(record.serialize())).save();
        }
    }

    /** True when a session with a current state exists. */
    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        synchronized (LOCK) {
            // Checked first, so an absent row answers false without building an empty record.
            if (find(address) == null) return false;
            SessionRecord record = loadSession(address);
            // Both must hold: the state has a sender chain, and its version equals the library's
            // current message version.
            return record.getSessionState().hasSenderChain()
                    && record.getSessionState().getSessionVersion() == org.whispersystems.libsignal.protocol.CiphertextMessage.CURRENT_VERSION;
        }
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        synchronized (LOCK) {
            DataSupport.deleteAll(SessionRecords.class, "address=? and deviceId=?", address.getName(), String.valueOf(address.getDeviceId()));
        }
    }

    @Override
    public void deleteAllSessions(String name) {
        synchronized (LOCK) {
            DataSupport.deleteAll(SessionRecords.class, "address=?", name);
        }
    }

    /** Archives the current state of the other devices' sessions of that contact. */
    public void archiveSiblingSessions(SignalProtocolAddress address) {
        synchronized (LOCK) {
            // The rows are fetched into a list before the loop, so rewriting them inside it does
            // not disturb the iteration.
            for (SessionRecords row : DataSupport.where("address=?", address.getName()).find(SessionRecords.class)) {
                // The device named by the address keeps its current session; only its siblings are
                // archived.
                if (row.getDeviceId() == address.getDeviceId()) continue;
                SignalProtocolAddress sibling = new SignalProtocolAddress(row.getAddress(), row.getDeviceId());
                SessionRecord record = loadSession(sibling);
                record.archiveCurrentState();
                storeSession(sibling, record);
            }
        }
    }

    /** Archives the current state of every session, so each contact starts a new one. */
    public void archiveAllSessions() {
        synchronized (LOCK) {
            for (SessionRecords row : DataSupport.findAll(SessionRecords.class)) {
                SignalProtocolAddress address = new SignalProtocolAddress(row.getAddress(), row.getDeviceId());
                SessionRecord record = loadSession(address);
                record.archiveCurrentState();
                storeSession(address, record);
            }
        }
    }
}
