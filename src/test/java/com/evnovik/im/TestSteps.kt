package com.evnovik.im

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.activity.ChatActivity
import com.evnovik.im.activity.RegisterActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.model.SignalUser
import com.evnovik.im.helper.CryptoHelper
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.service.WebSocketService
import com.evnovik.im.core.model.UserInfo
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/* Steps the job tests share: users signed in over HTTP as another device would, calls to the server stand-in,
 * waiting while the main looper runs, and opening screens. */

/** A phone number no account has yet; [prefix] starts it. */
fun newMobile(prefix: String = "555") = prefix + (1000000 + (Math.random() * 8999999).toInt())

/** A new account signed in with an SMS code; [prefix] starts its phone number. */
fun newUser(prefix: String): UserInfo {
    val mobile = newMobile(prefix)
    call(null, "POST", "/user_netty/getSmsCode", """{"mobile":"$mobile","dialCode":"1","type":1}""")
    val data = call(null, "POST", "/login/user/login",
        """{"mobile":"$mobile","dialCode":"1","smsCode":"${StubServer.start().lastSmsCode(mobile)}"}""")
    return JSON.parseObject(data.getString("data"), UserInfo::class.java)
}

/** Makes [user] the app's signed-in user, with its own database, and starts its session as the main screen does. */
fun signInApp(user: UserInfo) {
    val app = RuntimeEnvironment.getApplication()
    AppContextWrapper.init(app)
    AppSharePre.setPersonalInfo(user)
    LitePal.initialize(app)
    LitePal.use(LitePalDB.fromDefault(user.id))
    MyApplication.getInstants().initGo(user)
}

/** [one] asks [other] to be friends and [other] accepts, over HTTP as their own devices would. */
fun befriend(one: UserInfo, other: UserInfo) {
    call(one, "POST", "/friend_netty/addFriend", """{"receiver":"${other.id}","source":0}""")
    val request = call(other, "GET", "/friend_netty/searchRequest?pageNo=1&pageSize=15").getJSONObject("data")
    val id = Regex("\"requestId\":\"?(\\d+)").find(JSON.toJSONString(request))!!.groupValues[1]
    call(other, "POST", "/friend_netty/passFriend", """{"id":"$id"}""")
}

/** One request to the server stand-in, as [who] (or signed out); answers its {status, message, data} envelope. */
fun call(who: UserInfo?, method: String, path: String, json: String? = null): JSONObject {
    val body = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
    val request = Request.Builder().url("https://api.example$path").method(method, body)
    who?.let { request.header("Authorization", it.token) }
    OkHttpClient().newCall(request.build()).execute().use { return JSON.parseObject(it.body()!!.string()) }
}

/** A file uploaded by [who], as that user's app does; answers its id. */
fun upload(who: UserInfo, name: String, bytes: ByteArray): String {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes)).build()
    return OkHttpClient().newCall(Request.Builder().url("https://file.example/file/upload").header("Authorization", who.token)
            .post(body).build()).execute().use { JSON.parseObject(it.body()!!.string()).getJSONArray("data").getJSONObject(0).getString("id") }
}

/** The bytes of an uploaded file, fetched as a friend's app does. */
fun download(sourceId: String): ByteArray = OkHttpClient().newCall(Request.Builder()
        .url("https://file.example/file/download?id=$sourceId").build()).execute().use { it.body()!!.bytes() }

/** Runs the main looper until [done] holds, or fails after about [seconds] seconds. */
fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
    repeat(seconds * 100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** Opens a screen as the app does, through its whole start (create, start, resume). */
fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
    Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()

/** Every text view of a view and its children. */
fun View.texts(): List<TextView> =
    if (this is TextView) listOf(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } } ?: emptyList()

/** The toolbar control a user taps for menu item [id]. */
fun View.toolbarItem(id: Int): ActionMenuItemView = texts().filterIsInstance<ActionMenuItemView>().single { it.itemData.itemId == id }

/** The rows of a list, laid out as on a phone. */
fun RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return (0 until childCount).map { getChildAt(it) }
}

/** The row of a list that shows [text]. */
fun RecyclerView.row(text: String) = rows().firstOrNull { r -> r.texts().any { it.text.toString() == text } }

/** The text of the QR code a picture shows, read as a scanner reads it (the picture must be drawn: graphics mode NATIVE). */
fun Bitmap.qrText(): String {
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels))),
        mapOf(DecodeHintType.TRY_HARDER to true)).text
}

/** Taps the positive button of the dialog shown last. */
fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Whether bottom tab [tab] of the main screen shows the red unread badge, as drawn (needs native graphics). */
fun Activity.tabBadged(tab: Int): Boolean {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the badges are set after a delay
    val item = (findViewById<ViewGroup>(R.id.bottomNavigationView).getChildAt(0) as ViewGroup).getChildAt(tab)
    val shot = Bitmap.createBitmap(item.width, item.height, Bitmap.Config.ARGB_8888).also { item.draw(Canvas(it)) }
    val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
    return getColor(R.color.redDot) in pixels
}

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Waits until the screen starts the next one of the app and returns the intent that starts it. */
fun Activity.nextIntent(): Intent {
    var next: Intent? = null
    waitFor("the next screen of ${javaClass.simpleName}") {
        next = shadowOf(this).nextStartedActivity
        while (next != null && next!!.component == null) next = shadowOf(this).nextStartedActivity
        next != null
    }
    return next!!
}

/** Waits until the screen starts the next one of the app and returns its class name. */
fun Activity.nextScreen(): String = nextIntent().component!!.className

/** Registers [mobile] through the register screen with the SMS code the server sends; returns the screen. */
fun register(mobile: String, password: String): Activity {
    val server = StubServer.start()
    val screen = open(RegisterActivity::class.java)
    screen.findViewById<EditText>(R.id.etMobile).apply { mobile.forEach { append(it.toString()) } } // key by key, as a user types
    screen.findViewById<TextView>(R.id.tvSendVerifyCode).performClick()
    waitFor("the SMS code") { server.lastSmsCode(mobile) != null }
    screen.type(R.id.etVerifyCode, server.lastSmsCode(mobile))
    screen.type(R.id.etPassword, password)
    screen.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
    screen.findViewById<TextView>(R.id.btnRegister).performClick()
    return screen
}

/** [who]'s Signal keys, made and uploaded as at sign-in, into the database in use. */
fun uploadKeys(who: UserInfo) {
    var uploaded = false
    CryptoHelper.register(who.id.toLong(), who.token, object : CryptoHelper.Callback {
        override fun onResult(user: SignalUser?) { uploaded = true }
        override fun onFailure(code: Int) = throw AssertionError("keys not uploaded: $code")
    })
    waitFor("${who.id}'s keys on the server") { uploaded }
}

/** The IM socket's service, run as Android runs the one the main screen starts, until the socket is open. */
fun startSocket() {
    Robolectric.buildService(WebSocketService::class.java, Intent()).create().startCommand(0, 1)
    waitFor("the socket", 30) { SocketHelper.isConnect() == true } // a TLS handshake on a loaded machine
}

/** Types a text into the chat's input bar and sends it. */
fun ChatActivity.send(text: String) {
    findViewById<EditText>(R.id.chatInput).setText(text)
    findViewById<ImageView>(R.id.ivSendButton).performClick()
}

/** [who]'s own device sends one message frame over its own IM socket; waits until the server took it. */
fun sendAs(who: UserInfo, data: String) {
    val acked = CountDownLatch(1)
    val socket = OkHttpClient().newWebSocket(Request.Builder()
            .url("wss://appapi.im-service.example/appws/?token=${who.token}&userId=${who.id}&deviceId=other").build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (JSON.parseObject(text).getIntValue("path") == 7) acked.countDown()
        }
    })
    socket.send("""{"path":1,"reqId":"r1","data":$data}""")
    assertTrue("the server took the message", acked.await(30, TimeUnit.SECONDS)) // a TLS handshake on a loaded machine
    socket.close(1000, null)
}
