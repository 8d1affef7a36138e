package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.litepal.crud.DataSupport
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Groups (jobs 43-49): creating, listing, settings and members, driven as a user does against the server stand-in. */
@RunWith(AppTestRunner::class)
class GroupsTest {
    private lateinit var server: StubServer
    private lateinit var me: UserInfo
    private lateinit var ann: UserInfo
    private lateinit var bob: UserInfo

    @Before
    fun signIn() {
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        AppContextWrapper.init(app)
        ann = login("561")
        bob = login("562")
        me = login("563")
        for (friend in listOf(ann, bob)) {
            call(friend, "PUT", "/user_netty/privacy-setting", """{"type":1,"switchFlag":false}""")
            call(me, "POST", "/friend_netty/addFriend", """{"receiver":"${friend.id}","source":0}""")
        }
        AppSharePre.setPersonalInfo(me)
        LitePal.initialize(app)
        LitePal.use(LitePalDB.fromDefault(me.id))
        ChatInterface.getFriendListSynchronize()!!.forEach { it.save() }
    }

    private fun login(prefix: String): UserInfo {
        val mobile = prefix + (1000000 + (Math.random() * 8999999).toInt())
        call(null, "POST", "/user_netty/getSmsCode", """{"mobile":"$mobile","dialCode":"1","type":1}""")
        val data = call(null, "POST", "/login/user/login", """{"mobile":"$mobile","dialCode":"1","smsCode":"${server.lastSmsCode(mobile)}"}""")
        return JSON.parseObject(data.getString("data"), UserInfo::class.java)
    }

    private fun call(who: UserInfo?, method: String, path: String, json: String? = null): JSONObject {
        val body = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
        val request = Request.Builder().url("https://api.example$path").method(method, body)
        if (who != null) request.header("Authorization", who.token)
        OkHttpClient().newCall(request.build()).execute().use { return JSON.parseObject(it.body()!!.string()) }
    }

    private fun groupsOf(who: UserInfo) = call(who, "GET", "/group_netty/getGroupList").getJSONArray("data")

    private fun membersOf(roomId: String) =
        call(me, "GET", "/group_netty/getGroupMember?roomId=$roomId").getJSONArray("data").map { (it as JSONObject).getString("userId") }.toSet()

    /** A group of me, ann and bob made over HTTP, as another device of mine would. */
    private fun makeGroup(): GroupInfo {
        val data = call(me, "POST", "/group_netty/createGroup", """{"name":"Team","userIds":["${ann.id}","${bob.id}"]}""")
        return JSON.parseObject(data.getString("data"), GroupInfo::class.java).also { it.save() }
    }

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

    /** The rows of a list that carry a check box, laid out as on a phone. */
    private fun Activity.checkRows(): List<View> {
        val list = findViewById<IndexableLayout>(R.id.indexLayout).recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.cbToggle) != null }
    }

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun quitGroupFromSettingsLeavesOnServerAndLocally() {
        val group = makeGroup()
        val screen = open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group))
        screen.findViewById<View>(R.id.friend_info_ll_quit_group).performClick()
        confirmDialog()
        waitFor("the group to be left") { !membersOf(group.roomId).contains(me.id) }
        waitFor("the local group to be dropped") { DataSupport.where("roomId=?", group.roomId).findFirst(GroupInfo::class.java) == null }
    }

    @Test
    fun removeMemberDropsThemFromTheGroup() {
        val group = makeGroup()
        open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group))
        waitFor("the members to be stored") { DataSupport.where("roomId=?", group.roomId).count(GroupMember::class.java) == 3 }
        val screen = open(DeleteMemberActivity::class.java, Intent().putExtra("roomid", group.roomId))
        waitFor("the members to be listed") { screen.checkRows().size == 2 }
        screen.checkRows()[0].performClick()
        screen.findViewById<View>(R.id.tvRightButton).performClick()
        waitFor("the member to be removed") { membersOf(group.roomId).size == 2 }
        assertTrue(membersOf(group.roomId).contains(me.id))
        assertEquals(1, DataSupport.where("roomId=? and delFlag=?", group.roomId, "true").count(GroupMember::class.java))
    }
}
