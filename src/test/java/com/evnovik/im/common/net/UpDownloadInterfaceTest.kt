package com.evnovik.im.common.net

import android.os.Looper
import com.alibaba.fastjson.JSON
import com.evnovik.im.AppTestRunner
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.model.DownloadModel
import com.evnovik.im.core.model.UploadModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.response.FileResponse
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

/** Attachments, avatars and backups go through the file service: what is uploaded comes back byte for byte. */
@RunWith(AppTestRunner::class)
class UpDownloadInterfaceTest {

    @Before
    fun signIn() {
        val server = StubServer.start()
        AppContextWrapper.init(RuntimeEnvironment.getApplication())
        val mobile = "556" + (1000000 + (Math.random() * 8999999).toInt())
        post("/user_netty/getSmsCode", """{"mobile":"$mobile","dialCode":"1","type":1}""")
        val data = post("/login/user/login", """{"mobile":"$mobile","dialCode":"1","smsCode":"${server.lastSmsCode(mobile)}"}""")
        AppSharePre.setPersonalInfo(JSON.parseObject(data, UserInfo::class.java))
    }

    private fun post(path: String, json: String): String {
        val body = RequestBody.create(MediaType.parse("application/json"), json)
        OkHttpClient().newCall(Request.Builder().url("https://api.example$path").post(body).build()).execute().use {
            return JSON.parseObject(it.body()!!.string()).getString("data") ?: ""
        }
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun anUploadedFileDownloadsUnchanged() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val bytes = ByteArray(5000) { (it * 7).toByte() }
        val source = File(dir, "voice.m4a").apply { writeBytes(bytes) }
        var stored: ArrayList<FileResponse>? = null
        UpDownloadInterface.uploadFile(UploadModel(source), UpDownloadInterface.OnUploadCallback { stored = it })
        waitFor { stored != null }
        val id = stored!![0].id
        assertNotNull(id)
        assertEquals("https://file.example/file/download?id=$id", UpDownloadInterface.getImageUrl(id))

        var downloaded: File? = null
        UpDownloadInterface.downloadFile(DownloadModel(false, id, File(dir, "in").absolutePath, "copy.m4a"),
            UpDownloadInterface.OnDownloadCallback { downloaded = it })
        waitFor { downloaded != null }
        assertArrayEquals(bytes, downloaded!!.readBytes())
    }
}
