package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.model.UserInfo
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Profile and settings screens (jobs 12-21) driven as a user does, against the server stand-in. */
@RunWith(AppTestRunner::class)
class ProfileSettingsTest {
    private lateinit var server: StubServer
    private lateinit var me: UserInfo

    @Before
    fun signIn() {
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        AppContextWrapper.init(app)
        val mobile = "555" + (1000000 + (Math.random() * 8999999).toInt())
        call("POST", "/user_netty/getSmsCode", """{"mobile":"$mobile","dialCode":"1","type":1}""")
        val data = call("POST", "/login/user/login", """{"mobile":"$mobile","dialCode":"1","smsCode":"${server.lastSmsCode(mobile)}"}""")
        me = JSON.parseObject(data.getString("data"), UserInfo::class.java)
        AppSharePre.setPersonalInfo(me)
        LitePal.initialize(app)
        LitePal.use(LitePalDB.fromDefault(me.id))
    }

    private fun call(method: String, path: String, json: String? = null): JSONObject {
        val body = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
        val request = Request.Builder().url("https://api.example$path").method(method, body)
        if (this::me.isInitialized) request.header("Authorization", me.token)
        OkHttpClient().newCall(request.build()).execute().use { return JSON.parseObject(it.body()!!.string()) }
    }

    private fun profile() = call("GET", "/user_netty/getUserInfo").getJSONObject("data")

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

    private fun Activity.rightButton(): TextView = findViewById(R.id.tvRightButton)

    @Test
    fun sexChoiceIsSavedOnTheServerAndLocally() {
        val screen = open(AlertSexActivity::class.java)
        screen.findViewById<View>(R.id.flWoman).performClick()
        waitFor("the sex to be saved") { screen.isFinishing }
        assertEquals(1, profile().getIntValue("sex"))
        assertEquals("1", AppSharePre.getPersonalInfo().sex)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivWoman).visibility)
    }

    @Test
    fun feedbackReachesTheServer() {
        val screen = open(FeedbackActivity::class.java)
        screen.findViewById<View>(R.id.feedback_bt_submit).performClick()
        assertFalse("empty feedback is not sent", screen.isFinishing)
        screen.findViewById<EditText>(R.id.feedback_et_input).setText("The call button is hard to find")
        screen.findViewById<View>(R.id.feedback_bt_submit).performClick()
        waitFor("the feedback to be sent") { screen.isFinishing }
        assertTrue(server.feedback().any { it.contains("The call button is hard to find") && it.contains(me.id) })
    }

    @Test
    fun termsAndPrivacyTextsComeFromTheApp() {
        val terms = open(ClauseActivity::class.java, Intent().putExtra("localPath", "tiaokuan.txt"))
        assertTrue(terms.findViewById<TextView>(R.id.clause_tv_content).text.startsWith("Terms of Service"))
        val privacy = open(ClauseActivity::class.java, Intent().putExtra("localPath", "yinsi.txt"))
        assertTrue(privacy.findViewById<TextView>(R.id.clause_tv_content).text.startsWith("Privacy Policy"))
    }

    @Test
    fun hiddenChatPasswordNeedsSixCharacters() {
        val screen = open(CryptoSettingActivity::class.java)
        screen.findViewById<View>(R.id.togglePassword).performClick()
        val password = screen.findViewById<EditText>(R.id.etPassword)
        password.setText("12345")
        assertFalse(screen.rightButton().isEnabled)
        password.setText("123456")
        assertTrue(screen.rightButton().isEnabled)
        screen.rightButton().performClick()
        assertTrue(screen.isFinishing)
        val record = CryptoSettingDao.getRecord()
        assertEquals("123456", record.password)
        assertTrue(record.settingFlag)
    }
}
