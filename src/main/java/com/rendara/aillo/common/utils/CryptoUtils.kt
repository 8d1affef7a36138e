/*
 * Encrypts and decrypts byte content with AES in CBC mode with PKCS5 padding, taking both the key
 * and the IV from an AesFileModel. getFileKey builds a fresh model from SecureRandom. getFile
 * reads a whole file into memory through readFile and passes the bytes to encrypt, and decrypt
 * reverses that with the same model. Failures while reading or inside the cipher are caught and
 * turned into a null result rather than an exception. join and split concatenate byte arrays and
 * cut one array into two.
 */
package com.rendara.aillo.common.utils

import com.rendara.aillo.core.model.AesFileModel

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.util.Random

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 文件加密/解密, 数据加密/解密
 */
object CryptoUtils {

    /**
     * aes文件加密
     */
    fun getFile(file: File?, model: AesFileModel): ByteArray? {
        // readFile returns null if the file cannot be opened, and then null is returned without
        // calling encrypt.
        val buffer = readFile(file) ?: return null
        return encrypt(buffer, model)
    }

    /**
     * aes文件解密
     */
    fun decrypt(byteContent: ByteArray?, model: AesFileModel): ByteArray? {
        // A wrong key or IV usually shows up as BadPaddingException, and ciphertext whose length
        // is not a multiple of 16 shows up as IllegalBlockSizeException. Both end in the null
        // return below.
        try {
            // AES accepts only 16, 24 or 32 key bytes, and CBC needs a 16-byte IV. getFileKey
            // yields 16 ASCII characters, which are 16 UTF-8 bytes each.
            val key = SecretKeySpec(model.cryptKey.toByteArray(Charsets.UTF_8), "AES")
            // The IV must equal the one passed to encrypt, or the first decrypted block comes out
            // different.
            val iv = IvParameterSpec(model.ivString.toByteArray(Charsets.UTF_8))
            //"算法/模式/补码方式"
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            //使用解密模式初始化 密钥
            cipher.init(Cipher.DECRYPT_MODE, key, iv)
            //执行操作
            return cipher.doFinal(byteContent)
        } catch (ex: IOException) {
        } catch (ex: java.security.NoSuchAlgorithmException) {
        } catch (ex: javax.crypto.NoSuchPaddingException) {
        } catch (ex: java.security.InvalidKeyException) {
            ex.printStackTrace()
        } catch (ex: java.security.InvalidAlgorithmParameterException) {
        } catch (ex: IllegalBlockSizeException) {
        } catch (ex: BadPaddingException) {
        }
        // This is reached only after one of the listed exceptions was caught. Of these, only
        // InvalidKeyException is printed.
        return null

    }

    /**
     * Builds the key, IV and transformation exactly as decrypt does, so output from here decrypts
     * with the same AesFileModel.
     */
    private fun encrypt(byteContent: ByteArray?, model: AesFileModel): ByteArray? {
        // Stays null if any caught exception interrupts the steps below.
        var cryptBase64Byte: ByteArray? = null
        try {
            val key = SecretKeySpec(model.cryptKey.toByteArray(Charsets.UTF_8), "AES")
            val iv = IvParameterSpec(model.ivString.toByteArray(Charsets.UTF_8))
            //"算法/模式/补码方式"
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            //使用加密模式初始化 密钥
            cipher.init(Cipher.ENCRYPT_MODE, key, iv)
            // PKCS5 padding rounds up to the next multiple of 16 and always adds at least one
            // byte, so 20 input bytes give 32 and 32 give 48.
            cryptBase64Byte = cipher.doFinal(byteContent)
        } catch (ex: IOException) {
        } catch (ex: java.security.NoSuchAlgorithmException) {
        } catch (ex: javax.crypto.NoSuchPaddingException) {
        } catch (ex: java.security.InvalidKeyException) {
            ex.printStackTrace()
        } catch (ex: java.security.InvalidAlgorithmParameterException) {
        } catch (ex: IllegalBlockSizeException) {
        } catch (ex: BadPaddingException) {
        }

        return cryptBase64Byte
    }

    /**
     * 文件转byte
     */
    fun readFile(file: File?): ByteArray? {
        // Stays null when the file cannot be opened.
        var buffer: ByteArray? = null
        var raf: RandomAccessFile? = null
        try {
            raf = RandomAccessFile(file, "r")
            buffer = ByteArray(raf.length().toInt())
            raf.readFully(buffer)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // This runs in finally, so an opened file is closed even when reading fails. When the
            // constructor threw, raf is still null and nothing is closed.
            closeQuietly(raf)
        }
        return buffer
    }

    /**
     * Close errors are printed and swallowed, so they never replace the result or the exception of
     * the caller.
     */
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
     * 生成指定长度的随机数字字符串
     */
    private fun getRandomNickname(length: Int): String {
        // Each of the length characters is one decimal digit from java.util.Random, not from
        // SecureRandom.
        var str = ""
        val random = Random()
        for (i in 0 until length) {
            str += random.nextInt(10).toString()
        }
        return str
    }

    /**
     * 生成16位随机可打印ASCII字符的密钥和16位随机小写字母的向量
     */
    fun getFileKey(): AesFileModel {
        val secureRandom = SecureRandom()
        var IVString = ""
        var key = ""
        for (i in 0..15) {
            // AesFileModel takes this first string as cryptKey. 45..126 is '-'..'~': printable
            // ASCII, one UTF-8 byte per character, and never the ',' of "cryptKey,ivString".
            IVString += (secureRandom.nextInt(82) + 45).toChar()
        }
        // 97 + nextInt(26) covers 'a'..'z'. The 16 characters become the second constructor
        // argument and give the 16 UTF-8 bytes a CBC IV needs.
        for (i in 0..15) {
            key += (secureRandom.nextInt(26) + 97).toChar()
        }
        return AesFileModel(IVString, key)
    }

    fun join(vararg input: ByteArray): ByteArray {
        try {
            // ByteArrayOutputStream.write does not actually fail, so the IOException that
            // OutputStream declares is turned into AssertionError. For example, joining [1,2] and
            // [3] gives [1,2,3].
            val baos = ByteArrayOutputStream()
            for (array in input) {
                baos.write(array)
            }
            return baos.toByteArray()
        } catch (e: IOException) {
            throw AssertionError(e)
        }
    }

    /**
     * Reverses join for two parts. firstLength + secondLength must not exceed input.size, or
     * arraycopy throws IndexOutOfBoundsException. For example, splitting 5 bytes with 2 and 3
     * gives bytes 0..1 and 2..4.
     */
    fun split(input: ByteArray, firstLength: Int, secondLength: Int): Array<ByteArray> {
        val first = ByteArray(firstLength)
        System.arraycopy(input, 0, first, 0, firstLength)
        val second = ByteArray(secondLength)
        System.arraycopy(input, firstLength, second, 0, secondLength)
        return arrayOf(first, second)
    }
}
