/*
 * Uploads a generated file through UpDownloadInterface against the stub server, then downloads it
 * by the id the upload returned and compares the bytes. Before each test, signIn starts
 * StubServer, initialises AppContextWrapper and stores personal info for user "556". The upload
 * and download callbacks only set local variables. The test waits on those with waitFor, so each
 * asynchronous call must answer before the next step runs.
 */
package com.evnovik.im.common.net

import com.evnovik.im.AppTestRunner
import com.evnovik.im.newUser
import com.evnovik.im.waitFor
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.model.DownloadModel
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.response.FileResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.io.File

/** Attachments, avatars and backups go through the file service: what is uploaded comes back byte for byte. */
@RunWith(AppTestRunner::class)
class UpDownloadInterfaceTest {

    @Before
    fun signIn() {
        StubServer.start()
        AppContextWrapper.init(RuntimeEnvironment.getApplication())
        AppSharePre.setPersonalInfo(newUser("556"))
    }

    @Test
    fun anUploadedFileDownloadsUnchanged() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // 5000 bytes of index times 7, keeping the low 8 bits (index 40 gives 280, stored as 24),
        // so a truncated or reordered download fails the comparison.
        val bytes = ByteArray(5000) { (it * 7).toByte() }
        val source = File(dir, "voice.m4a").apply { writeBytes(bytes) }
        var stored: ArrayList<FileResponse>? = null
        UpDownloadInterface.uploadFile(UploadModel(source), UpDownloadInterface.OnUploadCallback { stored = it })
        waitFor("the upload") { stored != null }
        val id = stored!![0].id
        assertNotNull(id)
        // The image URL for an id is the stub host's download endpoint, with the id as the
        // userFileId parameter.
        assertEquals("https://file.example/file/download?userFileId=$id", UpDownloadInterface.getImageUrl(id))

        var downloaded: File? = null
        // The download goes to the directory "in" under the cache, with the name copy.m4a; the
        // callback hands back the file that was written.
        UpDownloadInterface.downloadFile(DownloadModel(false, id, File(dir, "in").absolutePath, "copy.m4a"),
            UpDownloadInterface.OnDownloadCallback { downloaded = it })
        waitFor("the download") { downloaded != null }
        assertArrayEquals(bytes, downloaded!!.readBytes())
    }
}
