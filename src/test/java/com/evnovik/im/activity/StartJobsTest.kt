package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.service.WebSocketService
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.core.database.FriendInfo
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.litepal.crud.DataSupport
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** The start and the account jobs (1-4, 8, 64) driven as a user does, against the server stand-in. */
@RunWith(AppTestRunner::class)
class StartJobsTest {
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
    }

    private fun newMobile() = "555" + (1000000 + (Math.random() * 8999999).toInt())

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Waits until the screen starts the next one of the app and returns its class name. */
    private fun Activity.nextScreen(): String {
        var next: Intent? = null
        waitFor("the next screen of ${javaClass.simpleName}") {
            next = shadowOf(this).nextStartedActivity
            while (next != null && next!!.component == null) next = shadowOf(this).nextStartedActivity
            next != null
        }
        return next!!.component!!.className
    }

    /** The server's answer to a request of the app's API, with the token of the signed-in account. */
    private fun call(method: String, path: String, json: String? = null, token: String? = null): JSONObject {
        val body = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
        val request = Request.Builder().url("https://api.example$path").method(method, body)
        token?.let { request.header("Authorization", it) }
        OkHttpClient().newCall(request.build()).execute().use { return JSON.parseObject(it.body()!!.string()) }
    }

    /** Another account, signed in over HTTP with an SMS code; returns its user data (id, token). */
    private fun otherUser(mobile: String = newMobile()): JSONObject {
        call("POST", "/user_netty/getSmsCode", """{"mobile":"$mobile","dialCode":"1","type":1}""")
        return call("POST", "/login/user/login", """{"mobile":"$mobile","dialCode":"1","smsCode":"${server.lastSmsCode(mobile)}"}""").getJSONObject("data")
    }

    /** Fills a screen's phone, SMS code and password form (the reset forms share their ids) and commits it. */
    private fun Activity.resetPassword(mobile: String, password: String) {
        type(R.id.etMobile, mobile)
        type(R.id.etVerifyCode, newSmsCode(mobile) { findViewById<TextView>(R.id.tvSendVerifyCode).performClick() })
        type(R.id.etPassword, password)
        findViewById<TextView>(R.id.btnCommit).performClick()
    }

    /** The SMS code that the action has the server send (a new one, not the last). */
    private fun newSmsCode(mobile: String, action: () -> Unit): String {
        val before = server.lastSmsCode(mobile)
        action()
        waitFor("the SMS code") { server.lastSmsCode(mobile).let { it != null && it != before } }
        return server.lastSmsCode(mobile)
    }

    private fun passwordWorks(mobile: String, password: String) =
        call("POST", "/user_netty/login", """{"mobile":"$mobile","dialCode":"1","password":"${com.evnovik.im.common.utils.AESUtils.encrypt(password)}"}""").getIntValue("status") == 200

    /** A new account registered through the screens, with its session set up as the main screen does. */
    private fun signUp(mobile: String) {
        assertEquals(IndexActivity::class.java.name, register(mobile, "secret1").nextScreen())
        com.evnovik.im.application.MyApplication.getInstants().initGo(AppSharePre.getPersonalInfo())
    }

    private fun register(mobile: String, password: String): Activity {
        val screen = open(RegisterActivity::class.java)
        screen.type(R.id.etMobile, mobile)
        screen.findViewById<TextView>(R.id.tvSendVerifyCode).performClick()
        waitFor("the SMS code") { server.lastSmsCode(mobile) != null }
        screen.type(R.id.etVerifyCode, server.lastSmsCode(mobile))
        screen.type(R.id.etPassword, password)
        screen.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        screen.findViewById<TextView>(R.id.btnRegister).performClick()
        return screen
    }

    @Test
    fun launchShowsLoginWithoutAUserAndTheMainScreenWithOne() {
        assertEquals(LoginActivity::class.java.name, open(SplashActivity::class.java).nextScreen())

        val mobile = newMobile()
        assertEquals(IndexActivity::class.java.name, register(mobile, "secret1").nextScreen())
        assertEquals(mobile, AppSharePre.getPersonalInfo().mobile)
        assertEquals(IndexActivity::class.java.name, open(SplashActivity::class.java).nextScreen())
    }

    @Test
    fun registeredUserLogsOutAndLogsInWithThePassword() {
        val mobile = newMobile()
        register(mobile, "secret1").nextScreen()
        val id = AppSharePre.getPersonalInfo().id
        assertEquals(server.userId(mobile), id)

        val settings = open(SettingActivity::class.java)
        settings.findViewById<TextView>(R.id.tvLogOut).performClick()
        assertEquals(LoginActivity::class.java.name, settings.nextScreen())
        waitFor("the stored user to go") { AppSharePre.getPersonalInfo() == null }

        val login = open(LoginActivity::class.java)
        login.type(R.id.etMobile, mobile)
        login.type(R.id.etPassword, "wrong-1")
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        waitFor("the refusal") { ShadowToast.getLatestToast() != null }
        assertNull(AppSharePre.getPersonalInfo())

        login.type(R.id.etPassword, "secret1")
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals(IndexActivity::class.java.name, login.nextScreen())
        assertEquals(id, AppSharePre.getPersonalInfo().id)
    }

    @Test
    fun smsCodeLogsInANewNumber() {
        val mobile = newMobile()
        val screen = open(VerifyLoginActivity::class.java)
        screen.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        screen.type(R.id.etPhone, mobile)
        screen.findViewById<TextView>(R.id.btnGetVerify).performClick()
        waitFor("the SMS code") { server.lastSmsCode(mobile) != null }
        screen.type(R.id.etVerify, server.lastSmsCode(mobile))
        screen.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals(IndexActivity::class.java.name, screen.nextScreen())
        assertNotNull(server.userId(mobile))
        assertEquals(server.userId(mobile), AppSharePre.getPersonalInfo().id)
    }

    @Test
    fun signingInElsewhereSendsThisDeviceBackToLogin() {
        val mobile = newMobile()
        register(mobile, "secret1").nextScreen()
        val index = open(IndexActivity::class.java)
        // The main screen starts the IM socket's service; Android would then run it.
        val app = RuntimeEnvironment.getApplication()
        var started: Intent? = null
        while (shadowOf(app).nextStartedService?.also { started = it } != null && started!!.component!!.className != WebSocketService::class.java.name) started = null
        Robolectric.buildService(WebSocketService::class.java, started!!).create().startCommand(0, 1)
        waitFor("the socket") { SocketHelper.isConnect() == true }
        server.signInElsewhere(mobile)
        assertEquals(LoginActivity::class.java.name, index.nextScreen())
    }
}
