/*
 * Checks the CryptoUtils attachment path. getFileKey makes a key, getFile reads a file and
 * encrypts it with that key, and decrypt reverses this only with the same key. readFile on a
 * missing path returns null.
 */
package com.evnovik.im.common.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import com.evnovik.im.AppTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Attachments go up encrypted with a fresh file key and come down decrypted with the key the message carries. */
@RunWith(AppTestRunner::class)
class CryptoUtilsTest {

    private fun attachment(bytes: ByteArray): File {
        return File(RuntimeEnvironment.getApplication().cacheDir, "attachment.bin").apply { writeBytes(bytes) }
    }

    @Test
    fun fileEncryptedForUploadDecryptsWithItsKeyOnly() {
        val plain = ByteArray(100) { it.toByte() }
        val key = CryptoUtils.getFileKey()
        val sealed = CryptoUtils.getFile(attachment(plain), key)!!
        // 100 plain bytes become 112, the next multiple of 16 above 100.
        assertEquals(112, sealed.size)
        assertFalse(sealed.contentEquals(plain.copyOf(112)))
        assertArrayEquals(plain, CryptoUtils.decrypt(sealed, key))
        val other = CryptoUtils.getFileKey()
        val wrong = CryptoUtils.decrypt(sealed, other)
        // With another key, decrypt may return null or other bytes; either passes, and only
        // getting the original plaintext back fails.
        assertFalse(wrong != null && wrong.contentEquals(plain))
    }

    @Test
    fun missingFileGivesNothingToUpload() {
        assertNull(CryptoUtils.readFile(File("/nonexistent/attachment.bin")))
    }
}
