/*
 * Drives the start and account screens: launch routing, registration, login by password and by SMS
 * code, logout, and being sent back to LoginActivity when the account is signed in elsewhere,
 * banned, or its token has expired. A fresh StubServer is started before each test. Tests read
 * server facts from it, such as user ids and SMS codes, or change them, as with sign-in elsewhere
 * and bans. Each test checks the screen reached through `nextScreen` and the user stored in
 * AppSharePre, and `signedOutWith` holds the check shared by the forced-logout cases.
 */
package com.evnovik.im.activity

import android.content.Intent
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.confirmDialog
import com.evnovik.im.newUser
import com.evnovik.im.nextIntent
import com.evnovik.im.newMobile
import com.evnovik.im.nextScreen
import com.evnovik.im.open
import com.evnovik.im.register
import com.evnovik.im.signInApp
import com.evnovik.im.type
import com.evnovik.im.waitFor
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.service.WebSocketService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** The start and the account jobs driven as a user does, against the server stand-in. */
@RunWith(AppTestRunner::class)
class StartJobsTest {
    /**
     * Replaced before each test; tests read user ids and SMS codes from it and use it to trigger
     * sign-in elsewhere and bans.
     */
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
    }

    @Test
    fun launchShowsLoginWithoutAUserAndTheMainScreenWithOne() {
        // With no stored user, launch leads to login. After registering, the same launch must go
        // to IndexActivity.
        assertEquals(LoginActivity::class.java.name, open(SplashActivity::class.java).nextScreen())

        val mobile = newMobile()
        assertEquals(IndexActivity::class.java.name, register(mobile, "secret1").nextScreen())
        assertEquals(mobile, AppSharePre.getPersonalInfo().mobile)
        assertEquals("1", AppSharePre.getPersonalInfo().dialCode) // typing 555… keeps the chosen +1
        assertEquals(IndexActivity::class.java.name, open(SplashActivity::class.java).nextScreen())
    }

    @Test
    fun registeredUserLogsOutAndLogsInWithThePassword() {
        val mobile = newMobile()
        register(mobile, "secret1").nextScreen()
        val id = AppSharePre.getPersonalInfo().id
        // The stored id must equal the id the server holds for this mobile.
        assertEquals(server.userId(mobile), id)

        val settings = open(SettingActivity::class.java)
        settings.findViewById<TextView>(R.id.tvLogOut).performClick()
        assertEquals(LoginActivity::class.java.name, settings.nextScreen())
        // The stored user is cleared asynchronously after logout, so the test waits for it.
        waitFor("the stored user to go") { AppSharePre.getPersonalInfo() == null }

        val login = open(LoginActivity::class.java)
        login.type(R.id.etMobile, mobile)
        login.type(R.id.etPassword, "wrong-1")
        login.findViewById<TextView>(R.id.btnLogin).performClick()
        // A wrong password must produce a toast and leave no stored user.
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
        // The terms box is ticked before a code is requested.
        screen.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        screen.type(R.id.etPhone, mobile)
        screen.findViewById<TextView>(R.id.btnGetVerify).performClick()
        waitFor("the SMS code") { server.lastSmsCode(mobile) != null }
        // Types in the code the server recorded for this number.
        screen.type(R.id.etVerify, server.lastSmsCode(mobile))
        screen.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals(IndexActivity::class.java.name, screen.nextScreen())
        // The new number now has a server account, and its id is the one stored locally.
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
        // Takes started services one by one until WebSocketService's intent is found, dropping the
        // others. If it is never found, `started` ends up null and `started!!` below throws.
        while (shadowOf(app).nextStartedService?.also { started = it } != null && started!!.component!!.className != WebSocketService::class.java.name) started = null
        // The service is created and started by hand with flags 0 and start id 1.
        Robolectric.buildService(WebSocketService::class.java, started!!).create().startCommand(0, 1)
        waitFor("the socket") { SocketHelper.isConnect() == true }
        // Once the socket is connected, the server signs the mobile in elsewhere, and the main
        // screen must then move to LoginActivity.
        server.signInElsewhere(mobile)
        assertEquals(LoginActivity::class.java.name, index.nextScreen())
    }

    @Test
    fun aBannedAccountIsSentBackToLoginWithItsDialog() {
        val mobile = newMobile()
        val screen = register(mobile, "secret1")
        screen.nextScreen()
        server.ban(mobile)
        // An empty intent is enough to start the socket service here, and the ban is expected to
        // reach the app through it.
        Robolectric.buildService(WebSocketService::class.java, Intent()).create().startCommand(0, 1) // the main screen's IM socket
        // The next intent the registered screen started after the ban must be the login screen
        // with the ban tip.
        signedOutWith(screen.nextIntent(), R.string.account_banned_tip)
    }

    @Test
    fun anExpiredTokenIsSentBackToLoginWithItsDialog() {
        // Signs in with both tokens set to "expired"; opening IndexActivity must then lead to
        // login with the expired-token tip.
        signInApp(newUser("555").apply { token = "expired"; refreshToken = "expired" })
        signedOutWith(open(IndexActivity::class.java).nextIntent(), R.string.token_expired_login_again)
    }

    /** The login screen that [intent] opens says [why]; its OK clears the stored user. */
    private fun signedOutWith(intent: Intent, why: Int) {
        val login = open(LoginActivity::class.java, intent)
        // The dialog's message must equal the string for `why` exactly.
        assertEquals(login.getString(why), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirmDialog()
        assertNull(AppSharePre.getPersonalInfo())
    }
}
