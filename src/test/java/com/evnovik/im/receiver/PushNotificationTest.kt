/*
 * Before each test a StubServer is started and a new user is signed in: stored as the personal
 * info and given a LitePal database of its own, picked by the user id. The token test calls
 * initXgPush twice, the second time with Build.MANUFACTURER set to HUAWEI, and compares the token
 * the server holds for the user's mobile with the locally stored one. The notification test feeds
 * a message body to a MyFirebaseMessagingService built by Robolectric and lets the main looper
 * run. It then reads what the shadow NotificationManager was given, changing the room settings and
 * the global toggle between pushes.
 */
package com.evnovik.im.receiver

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import com.evnovik.im.AppTestRunner
import com.evnovik.im.newUser
import com.evnovik.im.waitFor
import com.evnovik.im.activity.ChatActivity
import com.evnovik.im.activity.IndexActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.model.UserInfo
import com.google.firebase.messaging.FirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import java.util.concurrent.TimeUnit

/**
 * The device's push token reaches the server, and a push for a chat posts a notification (on the silent
 * channel for a muted chat, none with notifications off) whose tap opens IndexActivity and then the chat.
 */
@RunWith(AppTestRunner::class)
class PushNotificationTest {
    private lateinit var server: StubServer
    private lateinit var me: UserInfo
    private lateinit var mobile: String
    /**
     * Read anew on each use; the cast holds only while the test runner builds MyApplication as the
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication

    @Before
    fun signIn() {
        server = StubServer.start()
        AppContextWrapper.init(app)
        me = newUser("555")
        mobile = me.mobile
        AppSharePre.setPersonalInfo(me)
        // Called after the user is known so that the FriendInfo and RoomSettingRecords saved in
        // the tests go to this user's database.
        LitePal.use(LitePalDB.fromDefault(me.id))
    }

    @Test
    fun theDeviceTokenIsSavedOnTheServer() {
        // Other phones: Firebase.
        app.initXgPush()
        waitFor("the Firebase token on the server") { server.deviceToken(mobile) != null }
        assertEquals(AppSharePre.getPushToken(), server.deviceToken(mobile))
        // Kept so the Huawei step can wait for the server's token to change, since it is no longer
        // null by then.
        val firebaseToken = server.deviceToken(mobile)

        // A Huawei phone: the Huawei channel's token comes through its receiver.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HUAWEI")
        app.initXgPush()
        // Only a handle: its "token" entry is read after the wait below, once the Huawei token has
        // reached the server.
        val huaweiToken = app.getSharedPreferences("huawei_push", Context.MODE_PRIVATE)
        waitFor("the Huawei token on the server") { server.deviceToken(mobile) != firebaseToken }
        assertEquals(huaweiToken.getString("token", null), server.deviceToken(mobile))
        assertEquals(server.deviceToken(mobile), AppSharePre.getPushToken())
    }

    private fun push(roomId: String) {
        val body = """{"routeType":"singleChat","roomId":"$roomId","title":"Ann","content":"Hello"}"""
        Robolectric.buildService(MyFirebaseMessagingService::class.java,
                Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("body", body)).create().startCommand(0, 1)
        // Runs the main-looper tasks due within one second of virtual time, so work the service
        // posted there is done before the caller checks notifications.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }

    @Test
    fun aPushPostsANotificationThatOpensTheChat() {
        // The push names room-ann; the chat opened on tap carries the FriendInfo stored for that
        // room, which the test checks by roomId.
        val friend = FriendInfo().apply { friend_id = "f-1"; roomId = "room-ann"; name = "Ann" }
        friend.save()
        val manager = app.getSystemService(NotificationManager::class.java)
        val notifications = shadowOf(manager)

        push("room-ann")
        // single() also fails the test if the push posted more than one notification.
        val shown = notifications.allNotifications.single()
        assertEquals("hyphenate_chatuidemo_notification", shown.channelId)

        // Tapping it: IndexActivity, then the friend's chat.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(IndexActivity::class.java.name, tap.component!!.className)
        val index = Robolectric.buildActivity(IndexActivity::class.java, tap).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // The chat is started for a result, so it is looked up among activities started that way.
        val chat = shadowOf(index).nextStartedActivityForResult.intent
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The "friendInfoList" extra holds one FriendInfo, not a list.
        assertEquals("room-ann", (chat.getSerializableExtra("friendInfoList") as FriendInfo).roomId)

        // A muted chat notifies on the silent channel; with notifications off nothing is shown.
        manager.cancelAll()
        // shieldFlag is a string; "true" marks room-ann as muted.
        RoomSettingRecords().apply { roomId = "room-ann"; shieldFlag = "true" }.save()
        push("room-ann")
        assertEquals("mute_rendara_notification", notifications.allNotifications.single().channelId)
        // Cleared between pushes so each single() or size check sees only the latest push's
        // notifications.
        manager.cancelAll()
        SharedPreferencesHelper.putBoolean(app, Constants.NOTIFICATION_ALL_TOGGLE, false)
        push("room-ann")
        assertEquals(0, notifications.allNotifications.size)
    }
}
