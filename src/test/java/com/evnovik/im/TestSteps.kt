package com.evnovik.im

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.core.model.UserInfo
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/* Steps the job tests share: users signed in over HTTP as another device would, calls to the server stand-in,
 * waiting while the main looper runs, and opening screens. */

/** A new account signed in with an SMS code; [prefix] starts its phone number. */
fun newUser(prefix: String): UserInfo {
    val mobile = prefix + (1000000 + (Math.random() * 8999999).toInt())
    call(null, "POST", "/user_netty/getSmsCode", """{"mobile":"$mobile","dialCode":"1","type":1}""")
    val data = call(null, "POST", "/login/user/login",
        """{"mobile":"$mobile","dialCode":"1","smsCode":"${StubServer.start().lastSmsCode(mobile)}"}""")
    return JSON.parseObject(data.getString("data"), UserInfo::class.java)
}

/** One request to the server stand-in, as [who] (or signed out); answers its {status, message, data} envelope. */
fun call(who: UserInfo?, method: String, path: String, json: String? = null): JSONObject {
    val body = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
    val request = Request.Builder().url("https://api.example$path").method(method, body)
    who?.let { request.header("Authorization", it.token) }
    OkHttpClient().newCall(request.build()).execute().use { return JSON.parseObject(it.body()!!.string()) }
}

/** Runs the main looper until [done] holds, or fails after about ten seconds. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** Opens a screen as the app does, through its whole start (create, start, resume). */
fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
    Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()
