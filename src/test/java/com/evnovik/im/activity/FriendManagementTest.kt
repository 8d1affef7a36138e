/*
 * Tests friend management under Robolectric against the stub server. Each test starts with me
 * signed in, befriended with Ann, and her friend row saved locally. Tests drive a screen, then
 * poll the server or the local database until the expected state appears. connect uploads keys and
 * then opens the socket; friendOnServer reads Ann's friend record from the server; answer runs a
 * screen started for a result and delivers that result back; Phone is a separate socket client
 * acting as another user's device.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.contact.PhoneContactsTest
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.signInApp
import com.evnovik.im.confirmDialog
import com.evnovik.im.startSocket
import com.evnovik.im.uploadKeys
import com.evnovik.im.befriend
import com.evnovik.im.call
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.TmpConversation
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.TmpConversationDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.newUser
import com.evnovik.im.open
import com.evnovik.im.nextIntent
import com.evnovik.im.texts
import com.evnovik.im.rows
import com.evnovik.im.row
import com.evnovik.im.waitFor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Contacts and friends: recommendations, a friend's profile and its management, reports, stranger chats. */
@RunWith(AppTestRunner::class)
class FriendManagementTest {
    /**
     * Set in signIn before each test, together with ann and friend.
     */
    private lateinit var me: UserInfo
    private lateinit var ann: UserInfo
    /**
     * Ann's row from the server's friend list, saved locally; several tests open her profile with
     * it.
     */
    private lateinit var friend: FriendInfo

    @Before
    fun signIn() {
        StubServer.start()
        ann = newUser("571")
        me = newUser("572")
        befriend(me, ann)
        signInApp(me)
        // single throws unless the list holds exactly one friend.
        friend = ChatInterface.getFriendListSynchronize()!!.single().also { it.save() }
    }

    /**
     * Stops the socket that connect opened, so it does not carry into the next test.
     */
    @After
    fun closeSocket() = SocketHelper.stop()

    /** Opens the IM socket as the main screen does, with the Signal keys that sign-in made. */
    private fun connect() {
        // Keys are uploaded before the socket opens.
        uploadKeys(me)
        startSocket()
    }

    /**
     * Ann's friend record as the server holds it for me; the tests read remark and flag fields
     * from it.
     */
    private fun friendOnServer(): JSONObject = call(me, "GET", "/friend_netty/friendInfo?friendId=${ann.id}").getJSONObject("data")

    /** Runs the screen that [from] started for a result through [act], and hands its answer back. */
    private fun <T : Activity> answer(from: Activity, type: Class<T>, act: (T) -> Unit) {
        // Takes the next activity that from started for a result, and checks it is the expected
        // screen.
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(type.name, started.intent.component!!.className)
        val screen = open(type, started.intent)
        act(screen)
        // The screen's result is read only after it has finished.
        waitFor("the ${type.simpleName} answer") { screen.isFinishing }
        // Delivers the screen's result code and intent to from, as the system would.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    @Test
    fun contactsOnThePhoneBringRecommendationsAndSayingHiOpensAStrangerChat() {
        val bob = newUser("573")
        // Registers the test address book under the contacts authority so the app's contact
        // queries read it.
        val book = Robolectric.setupContentProvider(PhoneContactsTest.AddressBook::class.java, ContactsContract.AUTHORITY)
        // Adds one contact, Bobby, whose phone is Bob's mobile, so Bob becomes the only match.
        book.db.execSQL("insert into contacts values(1, 'Bobby', 1)")
        book.db.execSQL("insert into phones(contact_id, data1) values(1, ?)", arrayOf(bob.mobile))
        book.db.execSQL("insert into raw_contacts values(1, 1, 1, 0, 1, 'Bobby')")
        // Contact permissions are granted before the screen reads the book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        connect()
        val screen = open(ReCommendFriendActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rvCommonList)
        waitFor("the recommendation") { list.rows().size == 1 }
        // The single recommendation is Bob.
        assertEquals(bob.id, screen.reCommendList.single().id.toString())
        list.rows()[0].findViewById<View>(R.id.btnTell).performClick()
        // peek waits without taking the intent; the next line takes it.
        waitFor("the stranger chat") { shadowOf(screen).peekNextStartedActivity() != null }
        val chat = shadowOf(screen).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // Saying hi opens a stranger chat, flagged isTmp, for Bob.
        assertTrue(chat.getBooleanExtra("isTmp", false))
        val stranger = chat.getSerializableExtra("friendInfoList") as FriendInfo
        assertEquals(bob.id, stranger.friend_id)
        // The stranger chat's room is saved locally as a TmpConversation.
        assertEquals(stranger.roomId, DataSupport.findFirst(TmpConversation::class.java).roomId)
    }

    @Test
    fun remarkSetOnTheProfileIsSavedOnTheServerAndShown() {
        val profile = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friend))
        profile.findViewById<View>(R.id.friend_info_ll_remark).performClick()
        // Types the remark on the remark screen and confirms it there.
        answer(profile, AlertRemarkActivity::class.java) {
            it.findViewById<EditText>(R.id.alert_info_cet_input).setText("Annie")
            it.textRightView!!.performClick()
        }
        // The remark appears on the profile, in the server's showname, and in the local friend
        // row.
        assertEquals("Annie", profile.findViewById<TextView>(R.id.friend_info_tv_remark).text.toString())
        assertEquals("Annie", friendOnServer().getString("showname"))
        assertEquals("Annie", DataSupport.where("friend_id=?", ann.id).findFirst(FriendInfo::class.java).showname)
    }

    @Test
    fun sendAMessageOnTheProfileOpensTheFriendsChat() {
        val profile = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friend))
        // Clicks the one action text that reads send_a_message; single throws unless exactly one
        // matches.
        profile.findViewById<View>(R.id.ll_action).texts().single { it.text.toString() == profile.getString(R.string.send_a_message) }.performClick()
        val chat = profile.nextIntent()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(ann.id, (chat.getSerializableExtra("friendInfoList") as FriendInfo).friend_id)
    }

    @Test
    fun topMuteAndBlacklistSwitchesChangeTheServerSettings() {
        val profile = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friend))
        // Waits until the room setting for Ann's room exists locally before any switch is clicked.
        waitFor("the settings to load") { RoomSettingHelper.getRoomSetting(friend.roomId) != null }
        profile.findViewById<View>(R.id.friend_info_istop).performClick()
        // Each switch is checked on the server before the next one is clicked.
        waitFor("the chat to be pinned") { friendOnServer().getBooleanValue("topFlag") }
        profile.findViewById<View>(R.id.friend_info_disturb).performClick()
        waitFor("the chat to be muted") { friendOnServer().getBooleanValue("shieldFlag") }
        profile.findViewById<View>(R.id.switchBlacklist).performClick()
        waitFor("the friend to be blacklisted") { friendOnServer().getBooleanValue("blacklistFlag") }
        // The local flag is stored as the string "true".
        waitFor("the local flag") { DataSupport.where("friend_id=?", ann.id).findFirst(FriendInfo::class.java).blacklistFlag == "true" }
    }

    @Test
    fun deletingAFriendRemovesThemOnTheServerAndTheirChatLocally() {
        // Seeds one visible message in Ann's room.
        ChatMessage().apply { roomid = friend.roomId; content = "hi"; isDelete = "0" }.save()
        val profile = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friend))
        profile.findViewById<View>(R.id.friend_info_ll_delete).performClick()
        confirmDialog()
        // The server's friend list must be empty, Ann's local row gone and her room's messages
        // removed.
        waitFor("the friend to be deleted") { call(me, "GET", "/friend_netty/friends").getJSONArray("data").isEmpty() }
        waitFor("the local friend to be dropped") { FriendInfoDao.getFriendInfo(ann.id) == null }
        assertEquals(0, DataSupport.where("roomId=?", friend.roomId).count(ChatMessage::class.java))
    }

    @Test
    fun aDeletionTheServerRefusesShowsWhyAndKeepsTheFriend() {
        // Removes Ann on the server first, so the app's own delete is refused.
        call(me, "DELETE", "/friend_netty/deleteFriend?friendId=${ann.id}") // from my other device
        val profile = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friend))
        profile.findViewById<View>(R.id.friend_info_ll_delete).performClick()
        confirmDialog()
        // The refusal's toast shows the server's text.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "This user is not your friend" }
        // The local friend row is unchanged after the refusal.
        assertEquals(friend.roomId, FriendInfoDao.getFriendInfo(ann.id)!!.roomId)
    }

    @Test
    fun clearingTheHistoryHidesTheChatMessages() {
        // Seeds one visible message in Ann's room.
        ChatMessage().apply { roomid = friend.roomId; content = "hi"; isDelete = "0" }.save()
        val profile = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friend))
        profile.findViewById<View>(R.id.friend_info_ll_clear).performClick()
        confirmDialog()
        // Clearing hides messages by their isDelete flag: no row may stay at "0".
        waitFor("the history to be cleared") { DataSupport.where("roomId=? and isDelete=?", friend.roomId, "0").count(ChatMessage::class.java) == 0 }
    }

    @Test
    fun reportingAUserSendsTheReasonToTheServer() {
        // Reports Ann as a user, type 0.
        val report = open(GroupComplaintActivity::class.java, Intent().putExtra("id", ann.id).putExtra("type", 0))
        // Picks the reason at child index 1 of the reason list.
        report.findViewById<android.widget.LinearLayout>(R.id.container).getChildAt(1).performClick()
        answer(report, EditLongInputActivity::class.java) {
            // Appends to the text the input screen was given, the chosen reason.
            it.findViewById<EditText>(R.id.editInput).append(": spam")
            it.findViewById<View>(R.id.btnSubmit).performClick()
        }
        // The report screen finishes once the report is sent.
        waitFor("the report to be sent") { report.isFinishing }
        // Takes the last feedback body the stub server received for Ann.
        val complaint = StubServer.start().feedback().map { JSON.parseObject(it) }.last { it.getString("friendId") == ann.id }
        assertEquals(ann.id, complaint.getString("friendId"))
        assertEquals(0, complaint.getIntValue("type"))
        // The complaint sent is the reason's text followed by the appended words.
        assertEquals(report.getString(R.string.making_inappropriate_remarks) + ": spam", complaint.getString("complaint"))
    }

    /** Another user's phone on the IM socket. */
    private class Phone(user: UserInfo) : WebSocketListener() {
        /**
         * Volatile because the socket's listener thread sets it while waitFor reads it on the test
         * thread.
         */
        @Volatile var acked = false
        /**
         * Opens the socket at construction, with the user's token and id and deviceId "other".
         */
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder()
                .url("wss://appapi.im-service.example/appws/?token=${user.token}&userId=${user.id}&deviceId=other").build(), this)
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Sets acked when a received message has path 7.
            if (JSON.parseObject(text).getIntValue("path") == 7) acked = true
        }
    }

    @Test
    fun aStrangersMessageWaitsInTheBoxAndOpensAStrangerChat() {
        val bob = newUser("574")
        // Bob's phone sends while my app is still offline.
        val phone = Phone(bob)
        // A text message to me with route "stranger", since Bob is not my friend.
        phone.socket.send("""{"path":1,"reqId":"1","data":{"receiver":"${me.id}","type":"text","content":"hello","backId":"b1","route":"stranger"}}""")
        waitFor("the message to be sent") { phone.acked }
        // Closes normally with code 1000 once the message is acknowledged.
        phone.socket.close(1000, null)
        // My app connects only after Bob's message was sent, so it receives that message from the
        // server.
        connect()
        // The message creates a local stranger conversation.
        waitFor("the stranger chat") { DataSupport.findFirst(TmpConversation::class.java) != null }
        val box = open(TmpChatBoxActivity::class.java)
        val list = box.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the stranger row") { list.rows().isNotEmpty() }
        list.rows()[0].performClick()
        val chat = shadowOf(box).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // Opening the box row starts a stranger chat, flagged isTmp, with Bob.
        assertTrue(chat.getBooleanExtra("isTmp", false))
        assertEquals(bob.id, (chat.getSerializableExtra("friendInfoList") as FriendInfo).friend_id)
        // Builds the chat screen from that intent to reply from it.
        val reply = Robolectric.buildActivity(ChatActivity::class.java, chat).setup().get()
        reply.findViewById<EditText>(R.id.chatInput).setText("hi back")
        reply.findViewById<View>(R.id.ivSendButton).performClick()
        // Bob's offline sessions on the server are non-empty once the reply arrives.
        waitFor("the reply to reach the stranger") {
            call(bob, "GET", "/friend_netty/getOfflineSession").getJSONArray("data").isNotEmpty()
        }
    }

    @Test
    fun acceptingAStrangerWhoseBoxRowWasDeletedTakesTheirChatOutOfTheBox() {
        val bob = newUser("575")
        // Here my app is connected before Bob's message is sent.
        connect()
        val phone = Phone(bob)
        phone.socket.send("""{"path":1,"reqId":"1","data":{"receiver":"${me.id}","type":"text","content":"hello","backId":"b1","route":"stranger"}}""")
        waitFor("the message to be sent") { phone.acked }
        phone.socket.close(1000, null)
        // Bob's friend request carries the remark that later finds his row in the request list.
        call(bob, "POST", "/friend_netty/addFriend", """{"receiver":"${me.id}","source":0,"remark":"I am Bob"}""")
        waitFor("the stranger chat") { DataSupport.findFirst(TmpConversation::class.java) != null }
        val room = DataSupport.findFirst(TmpConversation::class.java).roomId
        // The Chat tab of the main screen shows the stranger box row.
        val chats = open(IndexActivity::class.java).messageFragment.requireView()
        val list = chats.findViewById<RecyclerView>(R.id.fragment_message_rv)
        waitFor("the box row") { list.row("hello") != null }
        // Switches the list into edit mode, so row clicks select rows.
        chats.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_edit).actionView!!.performClick()
        // Selects the box row, deletes it and confirms.
        list.row("hello")!!.performClick()
        chats.findViewById<View>(R.id.tvDelete).performClick()
        confirmDialog()
        waitFor("the box row to go") { list.row("hello") == null }
        // The request list shows Bob's request by its remark.
        val requests = open(VerifyListActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the request to be listed") { requests.row("I am Bob") != null }
        requests.row("I am Bob")!!.findViewById<View>(R.id.item_adf_bt_add).performClick()
        // Accepting Bob removes his stranger conversation locally, even though its box row was
        // deleted.
        waitFor("bob's chat to leave the stranger box") { TmpConversationDao.getConversation(room) == null }
    }
}
