/*
 * Each test drives the account screens as a user would, against the stub server: it types into
 * forms, taps, and then checks what the user sees (the next screen, a toast, a finishing screen)
 * and what the server now holds. Accounts are made through the register screen by signUp, which
 * then starts the session as the main screen does. SMS codes come from newSmsCode, which runs a
 * tap and waits for a code that differs from the one stored before it, so a code left over from
 * registration is never typed in by mistake. Passwords are checked by logging in over HTTP, not
 * through the app.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.befriend
import com.evnovik.im.call
import com.evnovik.im.newMobile
import com.evnovik.im.newUser
import com.evnovik.im.nextIntent
import com.evnovik.im.nextScreen
import com.evnovik.im.open
import com.evnovik.im.register
import com.evnovik.im.texts
import com.evnovik.im.type
import com.evnovik.im.waitFor
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.litepal.crud.DataSupport
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** The account jobs of a signed-in user or a forgotten password, driven as a user does. */
@RunWith(AppTestRunner::class)
class AccountJobsTest {
    /**
     * Set before each test. The tests read SMS codes, user ids and web-login states from it.
     */
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
    }

    /** The screen that a row of Setting → Account opens. */
    private fun accountScreen(row: Int): Activity {
        val account = open(AccountActivity::class.java)
        // The tap only records an intent. nextIntent waits for that intent, and the screen is then
        // built from the same intent so its extras arrive.
        account.findViewById<TextView>(row).performClick()
        val next = account.nextIntent()
        return open(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
    }

    /** Fills a screen's phone, SMS code and password form (the reset forms share their ids) and commits it. */
    private fun Activity.resetPassword(mobile: String, password: String) {
        type(R.id.etMobile, mobile)
        // The code is read only after the tap on send, which newSmsCode performs itself.
        type(R.id.etVerifyCode, newSmsCode(mobile) { findViewById<TextView>(R.id.tvSendVerifyCode).performClick() })
        type(R.id.etPassword, password)
        findViewById<TextView>(R.id.btnCommit).performClick()
    }

    /** The SMS code that the action has the server send (a new one, not the last). */
    private fun newSmsCode(mobile: String, action: () -> Unit): String {
        // Is null for a number that was never sent a code; the wait below then passes on the first
        // code sent.
        val before = server.lastSmsCode(mobile)
        action()
        waitFor("the SMS code") { server.lastSmsCode(mobile).let { it != null && it != before } }
        return server.lastSmsCode(mobile)
    }

    /**
     * Logs in with the password encrypted by AESUtils.encrypt, as the app sends it. The result is
     * true only when the envelope's status is 200.
     */
    private fun passwordWorks(mobile: String, password: String) =
        call(null, "POST", "/user_netty/login", """{"mobile":"$mobile","dialCode":"1","password":"${com.evnovik.im.common.utils.AESUtils.encrypt(password)}"}""").getIntValue("status") == 200

    /** A new account registered through the screens, with its session set up as the main screen does. */
    private fun signUp(mobile: String): Intent {
        // The main screen's intent is returned without being opened; initGo on the stored user
        // starts the session in its place.
        val index = register(mobile, "secret1").nextIntent()
        assertEquals(IndexActivity::class.java.name, index.component!!.className)
        com.evnovik.im.application.MyApplication.getInstants().initGo(AppSharePre.getPersonalInfo())
        return index
    }

    @Test
    fun forgottenPasswordIsResetAndTheLoginScreenSignsIn() {
        val mobile = newMobile()
        // Waits until registration has started its next screen, so the account exists before the
        // stored user is cleared.
        register(mobile, "secret1").nextScreen()
        // With the stored user cleared, the id check at the end can pass only if the login stores
        // the user again.
        AppSharePre.setPersonalInfo(null)
        val login = open(LoginActivity::class.java)
        login.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        val reset = open(FindPasswordActivity::class.java, login.let { shadowOf(it).nextStartedActivity })
        reset.resetPassword(mobile, "newpass1")
        waitFor("the reset") { reset.isFinishing }
        assertTrue(passwordWorks(mobile, "newpass1"))
        // The login screen is handed the reset screen's result intent with RESULT_OK, as the
        // system would do when the reset screen finishes.
        shadowOf(login).receiveResult(Intent(login, FindPasswordActivity::class.java), Activity.RESULT_OK, shadowOf(reset).resultIntent)
        assertEquals(IndexActivity::class.java.name, login.nextScreen())
        assertEquals(server.userId(mobile), AppSharePre.getPersonalInfo().id)
    }

    @Test
    fun aScannedWebLoginIsApproved() {
        signUp(newMobile())
        val key = server.newWebLoginKey()
        val scan = open(SplashActivity::class.java)
        // The scanned text is passed straight to the router, as if a scanner had read it.
        com.evnovik.im.helper.Router.decodeQRCodeStart(scan, "AilloLogin&$key")
        var next: Intent? = null
        // Each poll takes one started intent, so any intents started before the confirm screen are
        // skipped.
        waitFor("the confirm screen") { next = shadowOf(scan).nextStartedActivity; next?.component?.className == LoginConfirmActivity::class.java.name }
        val confirm = open(LoginConfirmActivity::class.java, next!!)
        // The confirm screen reports the scan by itself once it opens. The tap waits until the
        // server shows that report.
        waitFor("the scan report") { server.webLoginState(key) == "scanned" }
        confirm.findViewById<TextView>(R.id.btnConfirmLogin).performClick()
        waitFor("the approval") { server.webLoginState(key) == "agreed" }
    }

    @Test
    fun aScannedWebLoginIsRejectedWithCancel() {
        signUp(newMobile())
        val key = server.newWebLoginKey()
        // Opened directly with the confirmId extra, skipping the scan routing that the previous
        // test covers.
        val confirm = open(LoginConfirmActivity::class.java, Intent().putExtra("confirmId", key))
        waitFor("the scan report") { server.webLoginState(key) == "scanned" }
        confirm.findViewById<TextView>(R.id.tvCancelLogin).performClick()
        waitFor("the rejection") { server.webLoginState(key) == "rejected" }
        assertTrue(confirm.isFinishing)
    }

    @Test
    fun realNameAuthenticationIsSubmittedWithAnSmsCode() {
        val mobile = newMobile()
        signUp(mobile)
        val screen = open(AuthenticationActivity::class.java)
        screen.findViewById<TextView>(R.id.btnCommit).performClick()
        // The empty form is refused first, with a toast asking for the real name.
        assertEquals(screen.getString(R.string.authentication_enter_real_name), ShadowToast.getTextOfLatestToast())
        screen.type(R.id.etRealName, "Ann Lee")
        screen.type(R.id.etIdCard, "110101199001011234")
        screen.type(R.id.etVerifyCode, newSmsCode(mobile) { screen.findViewById<TextView>(R.id.tvSendVerifyCode).performClick() })
        screen.findViewById<TextView>(R.id.btnCommit).performClick()
        val state = open(AuthenticationStateActivity::class.java, screen.nextIntent())
        assertTrue(state.window.decorView.texts().any { it.text.toString() == state.getString(R.string.authentication_passed) })
        // The stored user now carries the authentication flag.
        assertTrue(AppSharePre.getPersonalInfo().isAuthentication)
    }

    @Test
    fun passwordIsChangedFromTheAccountSettings() {
        val mobile = newMobile()
        signUp(mobile)
        val screen = accountScreen(R.id.tvResetPassword)
        screen.resetPassword(mobile, "newpass1")
        waitFor("the change") { screen.isFinishing }
        assertTrue(passwordWorks(mobile, "newpass1"))
    }

    @Test
    fun aMistypedSmsCodeKeepsTheOldPasswordAndShowsTheServersMessage() {
        val mobile = newMobile()
        signUp(mobile)
        val screen = accountScreen(R.id.tvResetPassword)
        screen.type(R.id.etMobile, mobile)
        val code = newSmsCode(mobile) { screen.findViewById<TextView>(R.id.tvSendVerifyCode).performClick() }
        // Bumps the last digit modulo 10: "123456" becomes "123457" and "123459" becomes "123450",
        // so the code always differs in exactly one digit.
        screen.type(R.id.etVerifyCode, code.dropLast(1) + (code.last() - '0' + 1) % 10) // the last digit mistyped
        screen.type(R.id.etPassword, "newpass1")
        screen.findViewById<TextView>(R.id.btnCommit).performClick()
        // Waits for either outcome, so a screen that finishes wrongly fails the assertions below
        // instead of timing out.
        waitFor("the answer") { screen.isFinishing || ShadowToast.getTextOfLatestToast() == "The verification code is wrong or has expired" }
        assertEquals("The verification code is wrong or has expired", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // The password set at registration still logs in.
        assertTrue(passwordWorks(mobile, "secret1"))
    }

    @Test
    fun boundNumberIsChangedWithAnSmsCodeAndTheUserSignedOut() {
        val mobile = newMobile()
        signUp(mobile)
        // The id is taken before the change; afterwards the new number must map to this same id.
        val id = server.userId(mobile)
        val screen = accountScreen(R.id.tvChangeMobile)
        val other = newMobile()
        screen.type(R.id.etMobile, other)
        // The change-mobile screen uses btnVerifyCode and btnSubmit, so the shared resetPassword
        // helper does not fit it. The code requested is the one for the new number.
        screen.type(R.id.etVerifyCode, newSmsCode(other) { screen.findViewById<TextView>(R.id.btnVerifyCode).performClick() })
        screen.findViewById<TextView>(R.id.btnSubmit).performClick()
        assertEquals(LoginActivity::class.java.name, screen.nextScreen())
        assertEquals(id, server.userId(other))
    }

    @Test
    fun aNumberInUseIsRefusedWithTheServersMessage() {
        // The prefix "556" differs from the default "555" of newMobile, so the taken number can
        // never be the signed-in user's own.
        val taken = newUser("556").mobile
        signUp(newMobile())
        val screen = accountScreen(R.id.tvChangeMobile)
        screen.type(R.id.etMobile, taken)
        screen.findViewById<TextView>(R.id.btnVerifyCode).performClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "This mobile number is already registered" }
        // Nothing is started after the refusal; the account screen's intent was already taken by
        // accountScreen.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aDeletedAccountIsGoneFromTheServerAndTheLoginScreenOpens() {
        val mobile = newMobile()
        signUp(mobile)
        val settings = open(SettingActivity::class.java)
        // The delete row asks for confirmation in a dialog, and its positive button confirms.
        settings.findViewById<TextView>(R.id.tvLogDel).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(LoginActivity::class.java.name, settings.nextScreen())
        // The stored user may be cleared after the login screen starts, so this waits instead of
        // checking once.
        waitFor("the stored user to go") { AppSharePre.getPersonalInfo() == null }
        // A null id means the server no longer knows the number.
        assertNull(server.userId(mobile))
    }

    @Test
    fun theMainScreenStoresTheFriendsAfterSignUp() {
        val friend = newUser("556")
        val index = signUp(newMobile())
        val me = AppSharePre.getPersonalInfo()
        // The friendship and the group are made on the server after sign-up and before the main
        // screen opens, so the local rows can only come from what the main screen fetches.
        befriend(me, friend)
        val roomId = call(friend, "POST", "/group_netty/createGroup", """{"name":"Hikers","userIds":["${me.id}"]}""").getJSONObject("data").getString("roomId")
        // Opened with the intent that registration started.
        open(IndexActivity::class.java, index)
        // The lookups go to the signed-in user's database, by the friend_id and roomid columns.
        waitFor("the friend list") { DataSupport.where("friend_id=?", friend.id).findFirst(FriendInfo::class.java) != null }
        waitFor("the group list") { DataSupport.where("roomid=?", roomId).findFirst(GroupInfo::class.java) != null }
    }
}
