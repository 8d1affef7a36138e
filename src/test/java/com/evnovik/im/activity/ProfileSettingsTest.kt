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
import com.evnovik.im.common.utils.SharedPreferencesHelper
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.common.utils.SharedDataTool
import com.evnovik.im.core.database.dao.CryptoSettingDao
import android.widget.ImageView
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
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

    @Test
    fun nameRegionAndIntroduceAreSavedOnTheServerAndLocally() {
        for ((type, text) in listOf(2 to "Ann Lee", 5 to "Lisbon", 6 to "Hello there")) {
            val screen = open(AlertInfoActivity::class.java, Intent().putExtra("type", type))
            screen.findViewById<EditText>(R.id.alert_info_cet_input).setText("   ")
            screen.rightButton().performClick()
            assertFalse("blank text is not sent", screen.isFinishing)
            screen.findViewById<EditText>(R.id.alert_info_cet_input).setText(text)
            screen.rightButton().performClick()
            waitFor("field $type to be saved") { screen.isFinishing }
        }
        val server = profile()
        assertEquals("Ann Lee", server.getString("name"))
        assertEquals("Lisbon", server.getString("region"))
        assertEquals("Hello there", server.getString("introduce"))
        val local = AppSharePre.getPersonalInfo()
        assertEquals(listOf("Ann Lee", "Lisbon", "Hello there"), listOf(local.name, local.region, local.introduce))
    }

    @Test
    fun checkUpdateOffersANewerVersionOnly() {
        val screen = open(AboutUsActivity::class.java)
        screen.findViewById<View>(R.id.llContactUpdate).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("no dialog for the same version", ShadowDialog.getLatestDialog() == null)
        server.publishVersion(30, "1.6.0", 1, "Faster sync", "https://api.example/file/app-1.6.0")
        try {
            screen.findViewById<View>(R.id.llContactUpdate).performClick()
            waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Faster sync"))
        } finally {
            server.publishVersion(29, "1.5.1", 0, "", null)
        }
    }

    @Test
    fun chosenLanguageIsKeptAndTheAppRestartsAtLogin() {
        val screen = open(LanguageActivity::class.java)
        screen.findViewById<View>(R.id.flSimplifiedChinese).performClick()
        assertEquals("zh_simple", SharedDataTool.getString(screen, "language", "other"))
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals(View.VISIBLE, open(LanguageActivity::class.java).findViewById<View>(R.id.ivChinese).visibility)
    }

    @Test
    fun myQrCodeShowsMyIdAndIsShared() {
        val screen = open(MyQRCodeActivity::class.java)
        waitFor("the code to be drawn") { screen.findViewById<ImageView>(R.id.ivQRCode).drawable != null }
        assertTrue(screen.findViewById<TextView>(R.id.tvRegion).text.endsWith(me.uid))
        screen.findViewById<View>(R.id.ivIconShare).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
    }

    @Test
    fun chosenThemeColourIsKept() {
        val screen = open(ThemeColorActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(1, SharedPreferencesHelper.getInt(screen, ThemeColorActivity.THEME_COLOR_POSITION, 0))
    }

    @Test
    fun contactUsShowsTheServersDetailsAndDialsThePhone() {
        val screen = open(ContactUsActivity::class.java)
        val phone = screen.findViewById<TextView>(R.id.tvMobile)
        waitFor("the contact details") { phone.text.isNotEmpty() }
        assertEquals("support@example.com", screen.findViewById<TextView>(R.id.tvEMail).text.toString())
        phone.performClick()
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+1 555 0100", dial.data.toString())
    }
}
