package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.service.WebSocketService
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Messaging (jobs 30-41) driven as user A does in the app, with user B read back over the server. */
@RunWith(AppTestRunner::class)
class MessagingTest {
    private lateinit var server: StubServer
    private lateinit var a: UserInfo
    private lateinit var b: UserInfo
    private lateinit var friendB: FriendInfo

    @Before
    fun twoFriends() {
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        AppContextWrapper.init(app)
        a = signUp()
        b = signUp()
        call(a, "POST", "/friend_netty/addFriend", """{"receiver":"${b.id}","source":0}""")
        val request = call(b, "GET", "/friend_netty/searchRequest?pageNo=1&pageSize=15").getJSONObject("data")
        val id = JSON.toJSONString(request).let { Regex("\"requestId\":\"?(\\d+)").find(it)!!.groupValues[1] }
        call(b, "POST", "/friend_netty/passFriend", """{"id":"$id"}""")
        AppSharePre.setPersonalInfo(a)
        LitePal.initialize(app)
        LitePal.use(LitePalDB.fromDefault(a.id))
        friendB = ChatInterface.getFriendListSynchronize()!!.first { it.friend_id == b.id }
        Robolectric.buildService(WebSocketService::class.java, Intent()).create().startCommand(0, 1)
        waitFor("the socket") { SocketHelper.isConnect() == true }
    }

    @After
    fun closeSocket() = SocketHelper.stop()

    private fun signUp(): UserInfo {
        val mobile = "555" + (1000000 + (Math.random() * 8999999).toInt())
        call(null, "POST", "/user_netty/getSmsCode", """{"mobile":"$mobile","dialCode":"1","type":1}""")
        val data = call(null, "POST", "/login/user/login", """{"mobile":"$mobile","dialCode":"1","smsCode":"${server.lastSmsCode(mobile)}"}""")
        return JSON.parseObject(data.getString("data"), UserInfo::class.java)
    }

    private fun call(who: UserInfo?, method: String, path: String, json: String? = null): JSONObject {
        val body = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
        val request = Request.Builder().url("https://api.example$path").method(method, body)
        who?.let { request.header("Authorization", it.token) }
        OkHttpClient().newCall(request.build()).execute().use { return JSON.parseObject(it.body()!!.string()) }
    }

    /** What the server holds for B, not yet fetched, in the room with A. */
    private fun pendingForB(): JSONArray = call(b, "GET", "/single_netty/getOfflineMsgV129?roomId=${friendB.roomId}").getJSONArray("data")

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun openChat(): ChatActivity = Robolectric.buildActivity(ChatActivity::class.java,
            ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB)).setup().get()

    private fun ChatActivity.send(text: String) {
        findViewById<EditText>(R.id.chatInput).setText(text)
        findViewById<ImageView>(R.id.ivSendButton).performClick()
    }

    @Test
    fun aTextTypedInTheChatReachesTheFriend() { // job 31
        val chat = openChat()
        chat.send("hello B")
        waitFor("B to get the text") { pendingForB().any { (it as JSONObject).getString("content") == "hello B" } }
        val m = pendingForB().getJSONObject(0)
        assertEquals(a.id, m.getString("sender"))
        assertEquals("text", m.getString("type"))
    }
}
