/*
 * Wraps libsignal for one-to-one encryption on this device. It creates and stores the keys a user
 * publishes: an identity key pair, a registration id, a signed prekey and batches of one-time
 * prekeys. It turns a partner's Base64 key set into a PreKeyBundle that starts a session, and it
 * encrypts and decrypts text or file bytes through a SessionCipher. Key id counters live in
 * TextSecurePreferences and key records go through TextSecurePreKeyStore. register runs before
 * keys are uploaded, initSession runs before the first message to a new address, and remove clears
 * the local key state and the four key tables.
 */
package com.evnovik.im.common.signal.crypto;

import android.content.Context;
import android.text.TextUtils;

import com.evnovik.im.common.signal.storage.TextSecurePreKeyStore;
import com.evnovik.im.common.utils.Base64;
import com.evnovik.im.common.utils.CryptoUtils;
import com.evnovik.im.common.utils.TextSecurePreferences;
import com.evnovik.im.core.database.IdentityRecords;
import com.evnovik.im.core.database.OneTimePreKeys;
import com.evnovik.im.core.database.SessionRecords;
import com.evnovik.im.core.database.SignedPreKeys;
import com.evnovik.im.core.model.ChatPartner;
import com.evnovik.im.core.model.MessageModel;
import com.evnovik.im.core.model.PreKeyEntity;
import com.evnovik.im.core.model.RefreshPreKeyModel;
import com.evnovik.im.core.model.SignalUser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.SessionBuilder;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.UntrustedIdentityException;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.ecc.ECKeyPair;
import org.whispersystems.libsignal.ecc.ECPublicKey;
import org.whispersystems.libsignal.protocol.CiphertextMessage;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignalProtocolStore;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyStore;
import org.whispersystems.libsignal.util.KeyHelper;
import org.whispersystems.libsignal.util.Medium;

public final class SignalWrapper {

    public static final SignalWrapper INSTANCE = new SignalWrapper();

    /**
     * Static, so the instance getter and setter below share one value across the whole process.
     */
    private static int DEFAULT_DEVICE_ID;

    /**
     * Size of each one-time prekey batch made by register and by generatePreKeyEntity.
     */
    private static final int PRE_KEY_COUNT = 50;

    /**
     * A cipher is bound to one remote address and reads and updates session state in the given
     * store, so use the same store that initSession filled.
     */
    public static SessionCipher createSessionCipher(SignalProtocolStore store, SignalProtocolAddress address) {
        return new SessionCipher(store, address);
    }


    /**
     * 加密消息
     */
    public static CiphertextMessage encrypt(SessionCipher sessionCipher, String plaintext) throws UnsupportedEncodingException, UntrustedIdentityException {
        // Text is encoded as UTF-8 here, which matches the UTF-8 decoding in the private decrypt
        // helper.
        CiphertextMessage ciphertextMessage = sessionCipher.encrypt(plaintext.getBytes(Charset.forName("UTF-8")));
        return ciphertextMessage;
    }

    /**
     * 加密文件
     */
    public static CiphertextMessage encryptFile(SessionCipher sessionCipher, File file) throws UnsupportedEncodingException, UntrustedIdentityException {
        // The whole file is read into memory and encrypted as one message, so the ciphertext's
        // type must be kept for decryptFile.
        CiphertextMessage ciphertextMessage = sessionCipher.encrypt(CryptoUtils.INSTANCE.readFile(file));
        return ciphertextMessage;
    }


    /**
     * 解密消息
     */
    public static String decrypt(SessionCipher sessionCipher, String body, int messageType) throws Exception {
        // The body arrives as Base64 text and is decoded to raw ciphertext bytes before parsing.
        byte[] decodeContent = Base64.decode(body.getBytes(Charset.forName("UTF-8")));
        // Wire codes 1 and 0 are mapped to the library's prekey and normal message constants. Any
        // other value passes through unchanged, so a caller that already sends
        // CiphertextMessage.PREKEY_TYPE still takes the prekey branch.
        if (messageType == 1) {
            messageType = CiphertextMessage.PREKEY_TYPE;
        } else if (messageType == 0) {
            messageType = CiphertextMessage.WHISPER_TYPE;
        }
        MessageModel messageModel = new MessageModel();
        messageModel.setBody(decodeContent);
        messageModel.setType(messageType);
        // A prekey message carries the data that creates the session on the receiving side. Every
        // other type is parsed as a plain SignalMessage for a session that already exists.
        if (messageModel.getType() == CiphertextMessage.PREKEY_TYPE) {
            PreKeySignalMessage preKeySignalMessage = new PreKeySignalMessage(messageModel.getBody());
            return decrypt(sessionCipher, preKeySignalMessage);
        } else {
            SignalMessage signalMessage = new SignalMessage(messageModel.getBody());
            return decrypt(sessionCipher, signalMessage);
        }
    }

    /**
     * 解密文件
     */
    public static byte[] decryptFile(SessionCipher sessionCipher, File file, int messageType) throws Exception {
        byte[] bytes = CryptoUtils.INSTANCE.readFile(file);
        byte[] content;
        // Unlike decrypt, messageType is compared directly with the library constant, with no 0/1
        // mapping. Any value other than PREKEY_TYPE is parsed as a SignalMessage, and the file
        // bytes are used as stored, without Base64 decoding.
        if (messageType == CiphertextMessage.PREKEY_TYPE) {
            PreKeySignalMessage preKeySignalMessage = new PreKeySignalMessage(bytes);
            content = sessionCipher.decrypt(preKeySignalMessage);
        } else {
            SignalMessage signalMessage = new SignalMessage(bytes);
            content = sessionCipher.decrypt(signalMessage);
        }
        return content;
    }

    /**
     * 解密消息
     */
    private static String decrypt(SessionCipher sessionCipher, CiphertextMessage ciphertextMessage) throws Exception {
        byte[] plaintext;
        // The message is serialized and parsed again as its concrete subtype, because
        // SessionCipher.decrypt takes PreKeySignalMessage or SignalMessage and not the
        // CiphertextMessage interface.
        if (ciphertextMessage.getType() == CiphertextMessage.PREKEY_TYPE) {
            PreKeySignalMessage preKeySignalMessage = new PreKeySignalMessage(ciphertextMessage.serialize());
            plaintext = sessionCipher.decrypt(preKeySignalMessage);
        } else {
            SignalMessage signalMessage = new SignalMessage(ciphertextMessage.serialize());
            plaintext = sessionCipher.decrypt(signalMessage);
        }
        return new String(plaintext, Charset.forName("UTF-8"));
    }


    /**
     * 转化为PreKeyBundle
     */
    private static PreKeyBundle getPreKeyBundle(ChatPartner remoteUser) throws org.whispersystems.libsignal.InvalidKeyException {
        // A null partner yields a null bundle, which is passed straight to SessionBuilder.process
        // by initSession.
        PreKeyBundle preKeyBundle = null;
        if (remoteUser != null) {
            int registrationId = remoteUser.getRegistrationId();
            ChatPartner.OneTimeKey partnerOneTimeKey = remoteUser.getOneTimeKey();
            // The one-time key is optional. A missing key or blank id gives id 0 and a null key,
            // and the bundle is built with only the signed prekey.
            String oneTimeKeyIdText = partnerOneTimeKey != null ? partnerOneTimeKey.getKeyId() : null;
            int oneTimeKeyId = TextUtils.isEmpty(oneTimeKeyIdText) ? 0 : Integer.parseInt(oneTimeKeyIdText);
            String oneTimeKeyText = partnerOneTimeKey != null ? partnerOneTimeKey.getPublicKey() : null;
            ECPublicKey oneTimeKey = TextUtils.isEmpty(oneTimeKeyText) ? null : Curve.decodePoint(Base64.decode(oneTimeKeyText), 0);
            int signedKeyId = TextUtils.isEmpty(remoteUser.getSignedKeyId()) ? 0 : Integer.parseInt(remoteUser.getSignedKeyId());
            // Key strings are Base64 of serialized keys. Decoding starts at offset 0, and the
            // signed key, its signature and the identity key are all required here.
            ECPublicKey signedKey = Curve.decodePoint(Base64.decode(remoteUser.getSignedKey()), 0);
            byte[] signedKeySign = Base64.decode(remoteUser.getSignedKeySign());
            IdentityKey identityKey = new IdentityKey(Base64.decode(remoteUser.getIdentityKey()), 0);
            // The device id is fixed at 1 for every partner.
            preKeyBundle = new PreKeyBundle(registrationId, 1, oneTimeKeyId, oneTimeKey, signedKeyId, signedKey, signedKeySign, identityKey);
        }
        return preKeyBundle;
    }

    /**
     * 初始化Session链接
     */
    public static void initSession(SignalProtocolStore signalProtocolStore, ChatPartner remoteUser, SignalProtocolAddress signalProtocolAddress) throws Exception {
        // Processing the bundle checks the signed prekey signature against the identity key and
        // saves a new session in the store for this address. Only after that can
        // createSessionCipher encrypt to it.
        SessionBuilder sessionBuilder = new SessionBuilder(signalProtocolStore, signalProtocolAddress);
        sessionBuilder.process(getPreKeyBundle(remoteUser));
    }


    private SignalWrapper() {
    }

    public final int getDEFAULT_DEVICE_ID() {
        return DEFAULT_DEVICE_ID;
    }

    public final void setDEFAULT_DEVICE_ID(int i) {
        DEFAULT_DEVICE_ID = i;
    }

    /**
     * 注册设备，产生加密算法所需参数
     */
    public static SignalUser register(Context context, long me) {
        // Steps run in order: load the identity pair for this user, create and save a registration
        // id, make a signed prekey marked active, then make one batch of one-time prekeys. Every
        // private part is stored locally.
        IdentityKeyPair identityKeyPair = IdentityKeyUtil.INSTANCE.getIdentityKeyPair(context, me);
        int registrationId = KeyHelper.generateRegistrationId(false);
        TextSecurePreferences.setLocalRegistrationId(context, registrationId, me);
        SignedPreKeyRecord signedPreKey = generateSignedPreKey(context, identityKeyPair, true);
        List<PreKeyRecord> preKeys = generatePreKeys(context);
        // Holds only public values, Base64-encoded, for upload. Despite the variable name, it
        // describes the local user.
        SignalUser remoteUser = new SignalUser();
        remoteUser.setSignedKeyId(signedPreKey.getId());
        remoteUser.setSignedKey(Base64.encodeBytes(signedPreKey.getKeyPair().getPublicKey().serialize()));
        remoteUser.setSignedKeySignature(Base64.encodeBytes(signedPreKey.getSignature()));
        remoteUser.setIdentityKey(Base64.encodeBytes(identityKeyPair.getPublicKey() == null ? null : identityKeyPair.getPublicKey().serialize()));
        remoteUser.setOneTimeKey(getPreKeyEntity(preKeys));
        return remoteUser;
    }
    public static void remove(Context context, long me) {
        TextSecurePreferences.removeLocalRegistrationId(context);
        // The active signed prekey id is read from preferences so that this record can be removed
        // from the prekey store before the tables are wiped.
        int activeSignedPrekeyId = TextSecurePreferences.getActiveSignedPreKeyId(context);
        IdentityKeyUtil.INSTANCE.remove(context,me);
        new TextSecurePreKeyStore().removeSignedPreKey(activeSignedPrekeyId);
        // Deletes every row in the one-time prekey, signed prekey, session and identity tables,
        // not only rows for this user, so all existing sessions are lost.
        DataSupport.deleteAll(OneTimePreKeys.class);
        DataSupport.deleteAll(SignedPreKeys.class);
        DataSupport.deleteAll(SessionRecords.class);
        DataSupport.deleteAll(IdentityRecords.class);
    }

    /**
     * 转换成List<PreKeyEntity>
     */
    private static List<PreKeyEntity> getPreKeyEntity(List<? extends PreKeyRecord> keys) {
        // Keeps each record's id paired with its Base64 public key, in the same order as the input
        // list.
        List<PreKeyEntity> preKeys = new ArrayList<PreKeyEntity>();
        for (PreKeyRecord preKey : keys) {
            Integer preKeyId = preKey.getId();
            String publicKey = Base64.encodeBytes(preKey.getKeyPair().getPublicKey().serialize());


            preKeys.add(new PreKeyEntity(preKeyId, publicKey));
        }
        return preKeys;
    }

    /**
     * 更新publicKey
     */
    public static synchronized RefreshPreKeyModel generatePreKeyEntity(Context context) {
        TextSecurePreKeyStore preKeyStore = new TextSecurePreKeyStore();
        List<PreKeyEntity> preKeys = new LinkedList<PreKeyEntity>();
        // Ids are consecutive from the stored counter and wrap at Medium.MAX_VALUE. If the counter
        // is 10, ids 10 through 59 are created and stored.
        int nextPreKeyId = TextSecurePreferences.getNextPreKeyId(context);

        for (int i = 0; i < PRE_KEY_COUNT; i++) {
            // Near the limit, ids wrap to 0. If the counter is MAX_VALUE minus 2, the ids run
            // MAX_VALUE minus 2, MAX_VALUE minus 1, 0, 1, and so on.
            int preKeyId = (nextPreKeyId + i) % Medium.MAX_VALUE;
            ECKeyPair keyPair = Curve.generateKeyPair();
            PreKeyRecord record = new PreKeyRecord(preKeyId, keyPair);
            // Each private record is saved before its public half is returned, so the upload never
            // names a key that cannot be found again.
            preKeyStore.storePreKey(preKeyId, record);
            Integer preKeyId1 = record.getId();
            String publicKey = Base64.encodeBytes(record.getKeyPair().getPublicKey().serialize());
            preKeys.add(new PreKeyEntity(preKeyId1, publicKey));
        }
        // The saved counter moves by count plus one. With a counter of 10 it becomes 61, so the
        // next batch starts at 61.
        TextSecurePreferences.setNextPreKeyId(context, (nextPreKeyId + PRE_KEY_COUNT + 1) % Medium.MAX_VALUE);
        return new RefreshPreKeyModel(preKeys);
    }

    /**
     * 随机产生密钥对
     */
    private static synchronized List<PreKeyRecord> generatePreKeys(Context context) {
        TextSecurePreKeyStore preKeyStore = new TextSecurePreKeyStore();
        List<PreKeyRecord> records = new LinkedList<PreKeyRecord>();

        int nextPreKeyId = TextSecurePreferences.getNextPreKeyId(context);

        for (int i = 0; i < PRE_KEY_COUNT; i++) {
            int preKeyId = (nextPreKeyId + i) % Medium.MAX_VALUE;
            ECKeyPair keyPair = Curve.generateKeyPair();
            PreKeyRecord record = new PreKeyRecord(preKeyId, keyPair);

            preKeyStore.storePreKey(preKeyId, record);
            records.add(record);
        }
        // Counter arithmetic matches generatePreKeyEntity: a counter of 10 becomes 61.
        TextSecurePreferences.setNextPreKeyId(context, (nextPreKeyId + PRE_KEY_COUNT + 1) % Medium.MAX_VALUE);
        return records;
    }


    /**
     * 生成并保存签名预密钥，active为true时设为当前使用的签名预密钥
     */
    public static synchronized SignedPreKeyRecord generateSignedPreKey(Context context, IdentityKeyPair identityKeyPair, boolean active) {
        try {
            SignedPreKeyStore signedPreKeyStore = new TextSecurePreKeyStore();
            int nextSignedPreKeyId = TextSecurePreferences.getNextSignedPreKeyId(context);
            ECKeyPair keyPair = Curve.generateKeyPair();
            // The signature covers the serialized public key and is made with the identity private
            // key. This is what SessionBuilder checks on the partner's side.
            byte[] signature = Curve.calculateSignature(identityKeyPair.getPrivateKey(), keyPair.getPublicKey().serialize());
            SignedPreKeyRecord record = new SignedPreKeyRecord(nextSignedPreKeyId, System.currentTimeMillis(), keyPair, signature);

            signedPreKeyStore.storeSignedPreKey(nextSignedPreKeyId, record);
            // The next id wraps at Medium.MAX_VALUE, so id 7 leaves a counter of 8.
            TextSecurePreferences.setNextSignedPreKeyId(context, (nextSignedPreKeyId + 1) % Medium.MAX_VALUE);

            // Only an active key is recorded as current. remove looks up that id when it clears
            // keys.
            if (active) {
                TextSecurePreferences.setActiveSignedPreKeyId(context, nextSignedPreKeyId);
            }

            return record;
        } catch (Exception e) {
            // Any store or crypto failure is rethrown as an unchecked AssertionError, so callers
            // declare no checked exceptions.
            throw new AssertionError(e);
        }

    }
}
