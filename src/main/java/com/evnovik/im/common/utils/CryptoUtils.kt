/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the key and IV
 * strings held by an AesFileModel. getFileKey makes a new random model. getFile reads a whole file
 * through readFile and encrypts its bytes with that model, and decrypt undoes this only when given
 * the same model. Read and cipher failures are printed or ignored and come back as a null result
 * instead of being thrown. join and split concatenate byte arrays or cut one into two leading
 * pieces.
 */
package com.evnovik.im.common.utils

import com.evnovik.im.core.model.AesFileModel

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Random

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {

    private fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * On any of the listed exceptions the method falls through and returns null. Only
     * InvalidKeyException prints a stack trace.
     */
    private fun encrypt(data: ByteArray?, model: AesFileModel): ByteArray? {
        try {
            // Key and IV are the UTF-8 bytes of the model's strings. The 16 ASCII characters from
            // getFileKey give exactly 16 bytes each, so AES-128 with a valid 16-byte CBC IV.
            val secretKeySpec = SecretKeySpec(model.cryptKey.toByteArray(Charsets.UTF_8), "AES")
            val ivParameterSpec = IvParameterSpec(model.ivString.toByteArray(Charsets.UTF_8))
            val instance = Cipher.getInstance("AES/CBC/PKCS5Padding")
            instance.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
            return instance.doFinal(data)
        } catch (e: IOException) {
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: NoSuchPaddingException) {
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: InvalidAlgorithmParameterException) {
        } catch (e: IllegalBlockSizeException) {
        } catch (e: BadPaddingException) {
        }
        return null
    }

    /**
     * Builds a string of length random decimal digits, each from 0 to 9, so length 3 could give
     * "407" and length 0 gives "".
     */
    private fun getRandomNickname(length: Int): String {
        val random = Random()
        var result = ""
        for (index in 0 until length) {
            result = result + random.nextInt(10).toString()
        }
        return result
    }

    /**
     * A wrong key or IV, or altered data, usually shows up as BadPaddingException. That exception
     * is printed before null is returned, so callers must treat null as failed decryption.
     */
    fun decrypt(data: ByteArray?, model: AesFileModel): ByteArray? {
        try {
            val secretKeySpec = SecretKeySpec(model.cryptKey.toByteArray(Charsets.UTF_8), "AES")
            val ivParameterSpec = IvParameterSpec(model.ivString.toByteArray(Charsets.UTF_8))
            val instance = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // Key and IV must match the values used to encrypt.
            instance.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
            return instance.doFinal(data)
        } catch (e: IOException) {
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: NoSuchPaddingException) {
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: InvalidAlgorithmParameterException) {
        } catch (e: IllegalBlockSizeException) {
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns null when the file can't be opened. Otherwise it returns the AES ciphertext of the
     * file's full contents, or null if encryption fails.
     */
    fun getFile(file: File?, model: AesFileModel): ByteArray? {
        val data = readFile(file) ?: return null
        return encrypt(data, model)
    }

    fun getFileKey(): AesFileModel {
        // Two random 16-character strings: the key of printable ASCII, the IV of lowercase letters
        val secureRandom = SecureRandom()
        var firstValue = ""
        for (index in 0..15) {
            // nextInt(82) is 0..81, and adding 45 maps it onto '-'..'~': one UTF-8 byte each and
            // never the ',' that joins the stored "cryptKey,ivString".
            firstValue += (secureRandom.nextInt(82) + 45).toChar()
        }
        var secondValue = ""
        for (index in 0..15) {
            // nextInt(26) is 0..25, and adding 97 maps it onto 'a'..'z'.
            secondValue += (secureRandom.nextInt(26) + 97).toChar()
        }
        return AesFileModel(firstValue, secondValue)
    }

    /**
     * Concatenates the arrays in argument order, so join(a, b) with sizes 3 and 5 gives 8 bytes.
     * The in-memory stream doesn't do real I/O, so an IOException is turned into an
     * AssertionError.
     */
    fun join(vararg input: ByteArray): ByteArray {
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            for (part in input) {
                byteArrayOutputStream.write(part)
            }
            return byteArrayOutputStream.toByteArray()
        } catch (e: IOException) {
            throw AssertionError(e)
        }
    }

    /**
     * Sizes one array from the file length and fills it with readFully. A null or missing file
     * makes the constructor throw, which is printed and leaves the result null.
     */
    fun readFile(file: File?): ByteArray? {
        var bytes: ByteArray? = null
        var randomAccessFile: RandomAccessFile? = null
        try {
            val openedFile = RandomAccessFile(file, "r")
            randomAccessFile = openedFile
            bytes = ByteArray(openedFile.length().toInt())
            openedFile.readFully(bytes)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs whether or not the read succeeded, so the file handle is released on every
            // path.
            closeQuietly(randomAccessFile)
        }
        return bytes
    }

    /**
     * Returns bytes [0, firstLength) and [firstLength, firstLength + secondLength) as two new
     * arrays. For a 10-byte input, split(input, 4, 6) gives sizes 4 and 6. If the two lengths add
     * up to more than input.size, arraycopy throws.
     */
    fun split(input: ByteArray, firstLength: Int, secondLength: Int): Array<ByteArray> {
        val parts = arrayOfNulls<ByteArray>(2)
        parts[0] = ByteArray(firstLength)
        System.arraycopy(input, 0, parts[0], 0, firstLength)
        parts[1] = ByteArray(secondLength)
        System.arraycopy(input, firstLength, parts[1], 0, secondLength)
        return parts.map { it!! }.toTypedArray()
    }
}
