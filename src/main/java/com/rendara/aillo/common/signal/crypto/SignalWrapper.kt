/*
 * Wraps libsignal for this app: registration creates an identity key pair, a registration ID, an
 * active signed pre key and a batch of one-time pre keys. The private parts stay in local storage,
 * and the Base64 public parts are returned as a SignalUser for upload. A session with a partner is
 * built once from the partner's Base64 fields through initSession. After that, createSessionCipher
 * gives the SessionCipher that the encrypt and decrypt methods use. Pre key IDs come from counters
 * in TextSecurePreferences, so the generate methods are synchronized on this object and two
 * callers cannot read the same next ID.
 */
package com.rendara.aillo.common.signal.crypto

import android.content.Context
import com.rendara.aillo.common.signal.storage.TextSecurePreKeyStore
import com.rendara.aillo.common.utils.Base64
import com.rendara.aillo.common.utils.CryptoUtils
import com.rendara.aillo.common.utils.TextSecurePreferences
import com.rendara.aillo.core.database.IdentityRecords
import com.rendara.aillo.core.database.OneTimePreKeys
import com.rendara.aillo.core.database.SessionRecords
import com.rendara.aillo.core.database.SignedPreKeys
import com.rendara.aillo.core.model.ChatPartner
import com.rendara.aillo.core.model.MessageModel
import com.rendara.aillo.core.model.PreKeyEntity
import com.rendara.aillo.core.model.RefreshPreKeyModel
import com.rendara.aillo.core.model.SignalUser
import java.io.File
import java.util.LinkedList
import kotlin.text.Charsets
import org.litepal.crud.DataSupport
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.SessionBuilder
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.ecc.Curve
import org.whispersystems.libsignal.protocol.CiphertextMessage
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import org.whispersystems.libsignal.protocol.SignalMessage
import org.whispersystems.libsignal.state.PreKeyBundle
import org.whispersystems.libsignal.state.PreKeyRecord
import org.whispersystems.libsignal.state.SignalProtocolStore
import org.whispersystems.libsignal.state.SignedPreKeyRecord
import org.whispersystems.libsignal.util.KeyHelper
import org.whispersystems.libsignal.util.Medium

object SignalWrapper {

    /**
     * one-time pre key数量
     */
    private const val PRE_KEY_COUNT = 50

    /**
     * The default device ID.
     */
    var DEFAULT_DEVICE_ID = 0

    /**
     * 用户注册，生成上传至服务器的密钥信息
     *
     * @return 生成用于上传服务器注册的密钥信息
     */
    fun register(context: Context, id: Long): SignalUser {
        // Obtains the identity key pair for this user id through IdentityKeyUtil; its private key
        // signs the signed pre key below and its public key is uploaded.
        val identityKeyPair = IdentityKeyUtil.getIdentityKeyPair(context, id)
        // The new registration ID is stored locally under this id only and is not copied into the
        // returned SignalUser.
        TextSecurePreferences.setLocalRegistrationId(
            context,
            KeyHelper.generateRegistrationId(false),
            id
        )
        // true marks this signed pre key as the active one, whose ID remove later reads in order
        // to delete it.
        val signedPreKeyRecord = generateSignedPreKey(context, identityKeyPair, true)
        val preKeyRecords = generatePreKeys(context)
        val signalUser = SignalUser()
        signalUser.signedKeyId = signedPreKeyRecord.id
        // Only public halves and the signature are Base64 encoded for the server; the private keys
        // stay in the local pre key store.
        signalUser.signedKey =
            Base64.encodeBytes(signedPreKeyRecord.keyPair.publicKey.serialize())
        signalUser.signedKeySignature = Base64.encodeBytes(signedPreKeyRecord.signature)
        signalUser.identityKey = Base64.encodeBytes(identityKeyPair.publicKey?.serialize())
        signalUser.oneTimeKey = getPreKeyEntity(preKeyRecords)
        return signalUser
    }

    /**
     * 删除用户的密钥信息
     */
    fun remove(context: Context, id: Long) {
        TextSecurePreferences.removeLocalRegistrationId(context)
        // The active signed pre key ID is read here, before the identity and key tables are
        // cleared.
        val activeSignedPreKeyId = TextSecurePreferences.getActiveSignedPreKeyId(context)
        IdentityKeyUtil.remove(context, id)
        TextSecurePreKeyStore().removeSignedPreKey(activeSignedPreKeyId)
        // deleteAll has no conditions, so each table is emptied for every stored user, not just
        // the one given by id.
        DataSupport.deleteAll(OneTimePreKeys::class.java)
        DataSupport.deleteAll(SignedPreKeys::class.java)
        DataSupport.deleteAll(SessionRecords::class.java)
        DataSupport.deleteAll(IdentityRecords::class.java)
    }

    /**
     * 初始化会话对象，主要为了生成会话的密钥
     *
     * @param other 聊天对象
     */
    fun initSession(me: SignalProtocolStore, other: ChatPartner?, address: SignalProtocolAddress) {
        // process checks the bundle's signed pre key signature against the partner's identity key
        // and stores the new session in me; it throws if that check fails or the identity is not
        // trusted.
        val sessionBuilder = SessionBuilder(me, address)
        val preKeyBundle = getPreKeyBundle(other)
        sessionBuilder.process(preKeyBundle)
    }

    private fun getPreKeyBundle(other: ChatPartner?): PreKeyBundle? {

        // Returns null when there is no partner; otherwise the device ID is fixed at 1. Without a
        // one-time key, its ID falls back to 0 and its public key is null; a missing signed key ID
        // also becomes 0.
        return if (other != null) {
            PreKeyBundle(
                other.registrationId,
                1,
                other.oneTimeKey?.keyId?.toInt() ?: 0,
                other.oneTimeKey?.publicKey?.let {
                    Curve.decodePoint(
                        Base64.decode(it),
                        0
                    )
                },
                other.signedKeyId?.toInt() ?: 0,
                Curve.decodePoint(
                    Base64.decode(other.signedKey),
                    0
                ),
                Base64.decode(other.signedKeySign),
                IdentityKey(Base64.decode(other.identityKey), 0)
            )
        } else
            null
    }

    /**
     * 创建消息加解密对象
     */
    fun createSessionCipher(me: SignalProtocolStore, address: SignalProtocolAddress): SessionCipher {
        // The cipher reads and updates the session for this address in me, so initSession must run
        // before encrypting; incoming pre key messages can also create a session when they are
        // decrypted.
        return SessionCipher(me, address)
    }

    /**
     * 加密一段纯文本
     */
    fun encrypt(sessionCipher: SessionCipher, plaintext: String): CiphertextMessage {
        // Text is encoded as UTF-8, and both decrypt overloads decode it as UTF-8, so the two
        // sides must agree on that charset.
        val paddedMessage = plaintext.toByteArray(charset("UTF-8"))
        return sessionCipher.encrypt(paddedMessage)
    }

    /**
     * 加密文件
     *
     * @param file 明文文件
     * @return 密文
     */
    fun encryptFile(sessionCipher: SessionCipher, file: File?): CiphertextMessage {
        // The whole file is read into memory and encrypted as one message.
        val paddedMessage = CryptoUtils.readFile(file)
        return sessionCipher.encrypt(paddedMessage)
    }

    /**
     * 解密文件
     *
     * @param file 密文文件
     * @return 明文
     */
    fun decryptFile(sessionCipher: SessionCipher, file: File?, type: Int): ByteArray {
        val bytes = CryptoUtils.readFile(file)
        // type must be the CiphertextMessage type sent with the file; any value other than
        // PREKEY_TYPE is parsed as a plain SignalMessage.
        return if (type == CiphertextMessage.PREKEY_TYPE) {
            sessionCipher.decrypt(PreKeySignalMessage(bytes))
        } else {
            sessionCipher.decrypt(SignalMessage(bytes))
        }
    }

    /**
     * 解析密文
     *
     * @param body    密文的Base64
     */
    fun decrypt(sessionCipher: SessionCipher, body: String, cryptoType: Int): String {
        // body is Base64 text of the serialized ciphertext.
        val decodedBody = Base64.decode(body.toByteArray())
        // 1 and 0 are mapped to the libsignal message types; other values are used as they are
        val type = when (cryptoType) {
            1 -> {
                CiphertextMessage.PREKEY_TYPE
            }
            0 -> {
                CiphertextMessage.WHISPER_TYPE
            }
            else -> {
                cryptoType
            }
        }
        val messageModel = MessageModel()
        messageModel.body = decodedBody
        messageModel.type = type
        // Example: a cryptoType of 1, or of PREKEY_TYPE itself, takes the first branch; any other
        // value takes the second. Each branch passes a typed message to the overload below, which
        // serializes it and parses it again.
        return if (messageModel.type == CiphertextMessage.PREKEY_TYPE) {
            decrypt(sessionCipher, PreKeySignalMessage(messageModel.body))
        } else {
            decrypt(sessionCipher, SignalMessage(messageModel.body))
        }
    }

    /**
     * 解析密文
     */
    fun decrypt(sessionCipher: SessionCipher, ciphertext: CiphertextMessage): String {
        val paddedMessage: ByteArray
        // Re-parsing by type gives the concrete message class that SessionCipher.decrypt accepts;
        // a pre key message can also set up the session on this side.
        if (ciphertext.type == CiphertextMessage.PREKEY_TYPE) {
            val preKeyMessage = PreKeySignalMessage(ciphertext.serialize())
            paddedMessage = sessionCipher.decrypt(preKeyMessage)
        } else {
            val message = SignalMessage(ciphertext.serialize())
            paddedMessage = sessionCipher.decrypt(message)
        }
        return String(paddedMessage, Charsets.UTF_8)
    }

    private fun getPreKeyEntity(preKeys: List<PreKeyRecord>): List<PreKeyEntity> {
        // Keeps each id with its Base64 public key, in input order, for upload.
        val entities = ArrayList<PreKeyEntity>()
        preKeys.forEach {
            entities.add(
                PreKeyEntity(
                    it.id,
                    Base64.encodeBytes(it.keyPair.publicKey.serialize())
                )
            )
        }
        return entities
    }

    /**
     * Generate a pre keys record.
     *
     * @param context The context.
     * @return The prekey records.
     */
    /**
     * 生成one-time PreKey
     */
    @Synchronized
    private fun generatePreKeys(context: Context): List<PreKeyRecord> {
        // Each of the PRE_KEY_COUNT key pairs is stored locally under its ID before being
        // returned. IDs wrap below Medium.MAX_VALUE: a start of Medium.MAX_VALUE - 1 gives IDs
        // Medium.MAX_VALUE - 1, 0, 1 and so on.
        val preKeyStore = TextSecurePreKeyStore()
        val records = LinkedList<PreKeyRecord>()
        var nextPreKeyId =
            TextSecurePreferences.getNextPreKeyId(context)
        for (i in 0 until PRE_KEY_COUNT) {
            val preKeyId = (nextPreKeyId + i) % Medium.MAX_VALUE
            val keyPair = Curve.generateKeyPair()
            val record = PreKeyRecord(preKeyId, keyPair)
            preKeyStore.storePreKey(preKeyId, record)
            records.add(record)
        }
        // The counter is saved only after every key is stored, so an exception midway leaves it
        // unchanged and the next call starts at the same ID.
        TextSecurePreferences.setNextPreKeyId(
            context,
            (nextPreKeyId + PRE_KEY_COUNT + 1) % Medium.MAX_VALUE
        )
        return records
    }

    /**
     * Uses the same generation and ID scheme as generatePreKeys and advances the same next-ID
     * counter, but returns only IDs and Base64 public keys, wrapped for a refresh upload.
     */
    @Synchronized
    fun generatePreKeyEntity(context: Context): RefreshPreKeyModel {
        val preKeyStore = TextSecurePreKeyStore()
        val records = LinkedList<PreKeyEntity>()
        var nextPreKeyId = TextSecurePreferences.getNextPreKeyId(context)
        for (i in 0 until PRE_KEY_COUNT) {
            val preKeyId = (nextPreKeyId + i) % Medium.MAX_VALUE
            val keyPair = Curve.generateKeyPair()
            val record = PreKeyRecord(preKeyId, keyPair)

            preKeyStore.storePreKey(preKeyId, record)

            records.add(
                PreKeyEntity(
                    record.id, Base64.encodeBytes(record.keyPair.publicKey.serialize())
                )
            )
        }
        nextPreKeyId += PRE_KEY_COUNT + 1
        nextPreKeyId %= Medium.MAX_VALUE
        TextSecurePreferences.setNextPreKeyId(context, nextPreKeyId)

        return RefreshPreKeyModel(records)
    }

    /**
     * generate signed pre key
     *
     * @param identityKeyPair 使用身份秘钥进行签名
     */
    @Synchronized
    fun generateSignedPreKey(
        context: Context,
        identityKeyPair: IdentityKeyPair,
        active: Boolean
    ): SignedPreKeyRecord {
        try {
            val signedPreKeyStore = TextSecurePreKeyStore()

            // Signed pre keys use their own ID counter, separate from the one-time pre key
            // counter, and it also wraps below Medium.MAX_VALUE.
            val signedPreKeyId = TextSecurePreferences.getNextSignedPreKeyId(context)
            val keyPair = Curve.generateKeyPair()
            // The identity private key signs the serialized public key; peers check this signature
            // against the uploaded identity key when they build a session.
            val signature =
                Curve.calculateSignature(identityKeyPair.privateKey, keyPair.publicKey.serialize())
            val record =
                SignedPreKeyRecord(signedPreKeyId, System.currentTimeMillis(), keyPair, signature)

            signedPreKeyStore.storeSignedPreKey(signedPreKeyId, record)
            TextSecurePreferences.setNextSignedPreKeyId(context, (signedPreKeyId + 1) % Medium.MAX_VALUE)
            // Only when active is true does this key become the one that remove deletes.
            if (active) TextSecurePreferences.setActiveSignedPreKeyId(
                context,
                signedPreKeyId
            )
            return record
        } catch (e: Exception) {
            // Any failure, including one in storage or preferences, reaches callers as an
            // AssertionError, which is an Error and is not caught by catch (e: Exception).
            throw AssertionError(e)
        }
    }
}
