package com.evnovik.im.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.befriend
import com.evnovik.im.call
import com.evnovik.im.newUser
import com.evnovik.im.rows
import com.evnovik.im.startSocket
import com.evnovik.im.texts
import com.evnovik.im.toolbarItem
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.utils.AESUtils
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.CallLog
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.SessionType
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.fragment.CallsFragment
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.common.utils.GenerateRecordUtils
import com.evnovik.im.common.utils.StringUtils
import com.rendara.lib_rtc.rtcws.global.RTCSocketHelper
import android.graphics.Rect
import org.robolectric.annotation.Config
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evnovik.im.multirtc.MultiVideoActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.litepal.crud.DataSupport
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import stubserver.StubServer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Calls: the app calls a friend; the friend's side is played by the test over the server stand-in's
 * signalling sockets, the way a second phone would.
 */
@RunWith(AppTestRunner::class)
class CallsTest {
    private lateinit var server: StubServer
    private lateinit var me: UserInfo
    private lateinit var friend: UserInfo
    private lateinit var friendInfo: FriendInfo
    private val screens = ArrayList<ActivityController<*>>()

    /** Ends the screens a test opened, as leaving them would, so the app's list of open screens starts empty. */
    @After
    fun closeScreens() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
    }

    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { screens.add(it) }.setup().get()

    @Before
    fun twoFriendsSignedIn() {
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        AppContextWrapper.init(app)
        friend = newUser("556")
        me = newUser("556")
        befriend(me, friend)
        AppSharePre.setPersonalInfo(me)
        LitePal.initialize(app)
        LitePal.use(LitePalDB.fromDefault(me.id))
        val row = call(me, "GET", "/friend_netty/friends").getJSONArray("data").getJSONObject(0)
        friendInfo = JSON.parseObject(row.toJSONString(), FriendInfo::class.java)
        friendInfo.replaceSave()
        Settings.System.putString(app.contentResolver, "android_id", "my-phone")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** A friend's phone on the call-signalling socket or on the IM socket. */
    private inner class FriendPhone(url: String, who: UserInfo = friend) : WebSocketListener() {
        val frames = LinkedBlockingQueue<JSONObject>()
        @Volatile var open = false
        val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).header("Authorization", who.token).build(), this)
        override fun onOpen(webSocket: WebSocket, response: Response) {
            open = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            frames.add(JSON.parseObject(text))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            frames.add(JSONObject().fluentPut("cmd", "failure").fluentPut("error", t.toString()))
        }

        fun send(vararg fields: Pair<String, Any?>) = socket.send(JSONObject(linkedMapOf(*fields)).toJSONString())

        fun next(cmd: String): JSONObject {
            while (true) {
                var frame: JSONObject? = null
                waitFor("a $cmd frame") { frames.poll()?.also { frame = it } != null }
                if (frame!!.getString("cmd") == cmd) return frame!!
            }
        }

        /** Waits for my multi-party call's invitation on the IM socket. */
        fun invite() = waitFor("the invitation") { frames.poll()?.toJSONString()?.let { it.contains("multi_rtc") && it.contains(me.id) } == true }
    }

    /** An SDP offer, or the answer to [offer], as the friend's WebRTC would make it. */
    private fun friendSdp(offer: String? = null): String {
        val queue = LinkedBlockingQueue<SessionDescription>()
        val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(ArrayList()), object : PeerConnection.Observer {
                override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}
                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}
                override fun onIceCandidate(candidate: org.webrtc.IceCandidate?) {}
                override fun onIceCandidatesRemoved(candidates: Array<out org.webrtc.IceCandidate>?) {}
                override fun onAddStream(stream: org.webrtc.MediaStream?) {}
                override fun onRemoveStream(stream: org.webrtc.MediaStream?) {}
                override fun onDataChannel(dataChannel: org.webrtc.DataChannel?) {}
                override fun onRenegotiationNeeded() {}
            })
        val microphone = factory.createLocalMediaStream("ARDAMS")
        microphone.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(MediaConstraints())))
        pc.addStream(microphone)
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        val observer = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) { queue.add(sdp) }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) = fail(error)
            override fun onSetFailure(error: String?) = fail(error)
        }
        if (offer == null) pc.createOffer(observer, constraints) else {
            pc.setRemoteDescription(observer, SessionDescription(SessionDescription.Type.OFFER, offer))
            pc.createAnswer(observer, constraints)
        }
        return queue.poll(10, TimeUnit.SECONDS)!!.description
    }

    @Test
    fun oneToOneCallRingsTheFriendAndConnectsOverTheSignalling() {
        // A voice call to a friend from the app.
        VoipActivity.start(RuntimeEnvironment.getApplication(), ChatHelper.getRtcModelParam("audio", friendInfo))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val screen = open(VoipActivity::class.java, started)
        val offered = screen.window.decorView.texts().filter { it.isShown }.map { it.text.toString() }
        assertTrue(offered.none { it == screen.getString(R.string.answer) || it == screen.getString(R.string.refuse) }) // I am waiting, not called
        assertRingingOffersNoCallControls(screen)

        // The friend's phone learns of the ringing call (R1), as it does when it comes to the front.
        var ringing: JSONObject? = null
        waitFor("the call to ring") {
            call(friend, "GET", "/rtc_netty/initiating").getString("data")?.takeIf { it.isNotEmpty() }?.let { ringing = JSON.parseObject(AESUtils.decrypt(it)) } != null
        }
        assertEquals(friendInfo.roomId, ringing!!.getString("roomId"))
        assertEquals(me.id, ringing!!.getString("sender"))

        // It answers: joins the room, offers its media, and sends a candidate once the app answers.
        val phone = FriendPhone(ringing!!.getString("rtcServer"))
        val roomId = ringing!!.getString("roomId")
        phone.send("cmd" to "join", "roomId" to roomId, "sender" to friend.token, "deviceId" to "friend-phone", "type" to "audio")
        val callerSocket = phone.next("join").getJSONArray("otherIds").getString(0)
        phone.send("cmd" to "offer", "sdp" to friendSdp(), "socketId" to callerSocket, "roomId" to roomId, "sender" to friend.token)
        val answer = phone.next("answer")
        assertTrue(answer.getString("sdp").startsWith("v=0"))
        phone.send("cmd" to "ice_candidate", "label" to 0, "id" to "0", "candidate" to "candidate:1 1 UDP 2122260223 127.0.0.2 50000 typ host",
            "socketId" to callerSocket, "roomId" to roomId, "sender" to friend.token)

        waitFor("the call to connect") { screen.videoChatHelper?.isJoin == true }
        phone.socket.close(1000, null)
    }

    /** The friend's phone calls the app over the signalling socket; the app hears of it on its IM socket. */
    private fun friendCalls(type: String = "audio"): Pair<FriendPhone, VoipActivity> {
        startSocket()
        val phone = FriendPhone("wss://rtc.example/rtc_ws/ws")
        val call = arrayOf("roomId" to friendInfo.roomId, "sender" to friend.token, "type" to type, "receivers" to listOf(me.id))
        phone.send("cmd" to "join", "deviceId" to "friend-phone", *call)
        phone.next("join")
        phone.send("cmd" to "call", *call)
        var started: Intent? = null
        waitFor("the call screen") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
        return phone to open(VoipActivity::class.java, started!!)
    }

    /** The Calls tab, opened from the main screen's bar. */
    private fun callsTab(): CallsFragment {
        val index = open(IndexActivity::class.java, Intent(RuntimeEnvironment.getApplication(), IndexActivity::class.java))
        index.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_calls
        var tab: CallsFragment? = null
        waitFor("the Calls tab") { index.supportFragmentManager.fragments.filterIsInstance<CallsFragment>().firstOrNull()?.also { tab = it } != null }
        return tab!!
    }

    /** The Calls tab's rows, all or only the missed ones. */
    private fun callLog(missed: Boolean): List<CallLog> {
        val tab = callsTab()
        if (missed) tab.requireView().findViewById<View>(R.id.tv_missed).performClick()
        waitFor("the call rows") { tab.callAdapter.data.isNotEmpty() }
        return tab.callAdapter.data.map { it as CallLog }
    }

    /** The friend's call answered on my phone: the app offers, the friend answers; the call screen shows [timer]. */
    private fun answer(phone: FriendPhone, screen: VoipActivity, timer: Int) {
        screen.findViewById<View>(R.id.ivAnswerCaller).performClick()
        val offer = phone.next("offer")
        val to = arrayOf("socketId" to offer.getString("socketId"), "roomId" to friendInfo.roomId, "sender" to friend.token)
        phone.send("cmd" to "answer", "sdp" to friendSdp(offer.getString("sdp")), *to)
        phone.send("cmd" to "ice_candidate", "label" to 0, "id" to "0", "candidate" to "candidate:1 1 UDP 2122260223 127.0.0.2 50000 typ host", *to)
        waitFor("the call to connect") { screen.videoChatHelper?.isJoin == true }
        waitFor("the call timer") { screen.findViewById<View>(timer).isShown }
    }

    /** A ringing call offers no switch to voice, switch camera or minimise control, nor their words. */
    private fun assertRingingOffersNoCallControls(screen: VoipActivity) {
        assertTrue(listOf(R.id.ivCallingChange, R.id.tvCallingChange, R.id.ivCameraChange, R.id.tvCallingCamera, R.id.ivMinimize).none { screen.findViewById<View>(it).isShown })
        assertTrue(screen.window.decorView.texts().none { it.isShown && (it.text == screen.getString(R.string.minimize) || it.text == screen.getString(R.string.switch_camera)) })
    }

    /** Each control shown and whole within the screen, with no scroll. */
    private fun assertWholeOnScreen(screen: android.app.Activity, vararg controls: Int) = controls.map { screen.findViewById<View>(it) }.forEach {
        val seen = Rect()
        assertTrue(screen.resources.getResourceEntryName(it.id), it.isShown && it.getGlobalVisibleRect(seen) && seen.height() == it.height)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun friendsCallRingsIsAnsweredAndHungUp() {
        // The friend calls; the call screen rings, is answered (the app offers, the friend answers) and hung up.
        val (phone, screen) = friendCalls()
        assertEquals(screen.getString(R.string.answer), screen.findViewById<TextView>(R.id.tvAnswerCaller).text.toString())
        assertEquals("Invites you to the Audio call", screen.findViewById<TextView>(R.id.tvCallStatus).text.toString())
        assertRingingOffersNoCallControls(screen)
        answer(phone, screen, R.id.tvTime2)
        // Timer, hang-up, minimise, mute and hands-free on a phone's screen
        assertWholeOnScreen(screen, R.id.tvTime2, R.id.ivHangUp, R.id.tvHangUp, R.id.ivMinimize, R.id.ivLoudSpeaker, R.id.tvLoudSpeaker,
            R.id.ivHandsFree, R.id.tvHandsFree)
        screen.findViewById<View>(R.id.ivHangUp).performClick()
        phone.next("remove_peer")
        waitFor("the call screen to close") { screen.isFinishing }
        phone.socket.close(1000, null)
        assertEquals(friend.id, callLog(missed = false).single().sender)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun friendsVideoCallAnsweredShowsEveryControl() {
        // An answered video call also offers switch camera and switch to voice, all on the screen.
        val (phone, screen) = friendCalls("video")
        assertRingingOffersNoCallControls(screen)
        answer(phone, screen, R.id.tvTime)
        assertWholeOnScreen(screen, R.id.tvTime, R.id.ivHangUp, R.id.tvHangUp, R.id.ivMinimize, R.id.ivLoudSpeaker, R.id.tvLoudSpeaker,
            R.id.ivHandsFree, R.id.tvHandsFree, R.id.ivCameraChange, R.id.tvCallingCamera, R.id.ivCallingChange, R.id.tvCallingChange)
        phone.socket.close(1000, null)
    }

    @Test
    fun friendsCallNotAnsweredIsMissed() {
        // The friend hangs up before the app answers; the call shows under Missed.
        val (phone, screen) = friendCalls()
        phone.next("new_peer") // my phone rings in the room before the friend gives up
        phone.send("cmd" to "close_room", "status" to "cancel", "roomId" to friendInfo.roomId, "sender" to friend.token)
        waitFor("the call screen to close") { screen.isFinishing }
        phone.socket.close(1000, null)
        assertEquals(friend.id, callLog(missed = true).single().sender)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun multiPartyCallFromTheContactCardReachesTwoFriends() {
        // From the friend's card, a group video call; the room socket creates the room and calls the friend,
        // who hears of it over the IM socket (a multi_rtc initiating message); a second friend is added from the call.
        val second = newUser("556")
        befriend(me, second)
        call(me, "GET", "/friend_netty/friends").getJSONArray("data").map { JSON.parseObject(JSON.toJSONString(it), FriendInfo::class.java) }
            .forEach { it.replaceSave() }
        GenerateRecordUtils.init() // "My computer" and "Official account", the app's own rooms
        val phones = listOf(friend, second).map { FriendPhone("wss://appapi.im-service.example/appws/?token=${it.token}", it) }
        waitFor("the friends to be online") { phones.all { it.open } }
        val screen = multiPartyCallFromTheCard()
        phones[0].invite()
        screen.findViewById<View>(R.id.ivAddFriend).performClick()
        var pick: AlertDialog? = null
        waitFor("the friend picker") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.also { pick = it } != null }
        assertEquals(listOf(second.name), (0 until pick!!.listView.count).map { pick!!.listView.getItemAtPosition(it).toString() }) // people only
        pick!!.listView.performItemClick(pick!!.listView, 0, 0)
        pick!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        phones[1].invite()
        val grid = screen.findViewById<RecyclerView>(R.id.rvRTCTable)
        assertEquals(3, grid.adapter!!.itemCount)
        val whole = { v: View -> Rect().let { v.getGlobalVisibleRect(it) && it.height() == v.height } }
        waitFor("each friend named in the grid") { grid.texts().filter(whole).map { it.text.toString() }.containsAll(listOf(friend.name, second.name)) }
        val (mine, friends) = (0 until grid.childCount).map { grid.getChildAt(it) }.partition { it.findViewById<TextView>(R.id.tvName).text == me.name }
        assertTrue(friends.all { whole(it.findViewById(R.id.ivAvatar)) })
        // My own tile shows my camera, not the loading view and avatar of a member still waited for
        assertTrue(mine.single().let { !it.findViewById<View>(R.id.vLoading).isShown && !it.findViewById<View>(R.id.ivAvatar).isShown })
        // The bottom row's names and states are not under the panel's Hang up control and word
        val hangUp = Rect().also { (screen.findViewById<View>(R.id.ivHangUp).parent as View).getGlobalVisibleRect(it) }
        val words = (0 until grid.childCount).flatMap { n -> listOf(R.id.tvName, R.id.tvStatus).map { grid.getChildAt(n).findViewById<View>(it) } }
        assertTrue(words.none { Rect().let { seen -> it.getGlobalVisibleRect(seen) && Rect.intersects(seen, hangUp) } })
        phones.forEach { it.socket.close(1000, null) }
    }

    /** A video call to the friend from the friend's contact card: the multi-party call screen, ringing. */
    private fun multiPartyCallFromTheCard(): MultiVideoActivity {
        val card = open(ContactInfoActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ContactInfoActivity::class.java).putExtra("friendInfoList", friendInfo))
        card.window.decorView.texts().single { it.text == card.getString(R.string.video_call) }.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MultiVideoActivity::class.java.name, started.component!!.className)
        return open(MultiVideoActivity::class.java, started)
    }

    private fun switchCameraWordSeen(screen: android.app.Activity) =
        screen.window.decorView.texts().any { it.text == screen.getString(R.string.switch_camera) && it.getGlobalVisibleRect(Rect()) }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun multiPartyCallControlsAreAllOnScreen() {
        // Minimise, add, camera, mute, hands-free, video and hang-up each whole on a phone's screen.
        val screen = multiPartyCallFromTheCard()
        waitFor("the controls") { screen.findViewById<View>(R.id.ivHangUp)?.isShown == true }
        assertWholeOnScreen(screen, R.id.ivMinimize, R.id.ivAddFriend, R.id.ivCameraChange, R.id.tvMute, R.id.tvHandsFree, R.id.tvOpenVideo, R.id.ivHangUp)
        assertTrue(switchCameraWordSeen(screen))
    }

    @Test
    fun aMultiPartyCallScreenIsBuiltAgainWhenItTurns() {
        multiPartyCallFromTheCard()
        val screen = screens.last().recreate().get() // the system builds the screen and its panels again
        waitFor("the controls") { screen.findViewById<View>(R.id.ivHangUp)?.isShown == true }
    }

    /** The friend's phone makes a [mediaType] room and calls me and [others]; my phone rings and I answer. */
    private fun answerFriendsMultiPartyCall(mediaType: String, vararg others: UserInfo): Triple<FriendPhone, Long, MultiVideoActivity> {
        startSocket()
        val phone = FriendPhone("wss://api.rtcroom.example/rtc_endpoint/room")
        phone.send("cmd" to "createRoom", "data" to mapOf("mediaType" to mediaType))
        val roomId = phone.next("existingParticipants").getJSONObject("data").getLong("roomId")
        phone.send("cmd" to "call", "data" to mapOf("roomId" to roomId, "mediaType" to mediaType, "callList" to listOf(me, *others).map { it.id.toLong() }))
        var started: Intent? = null
        waitFor("the call screen") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { started = it } != null }
        val screen = open(MultiVideoActivity::class.java, started!!)
        waitFor("the invitation") { screen.window.decorView.texts().any { it.isShown && it.text == friend.name } }
        waitFor("the room socket") { RTCSocketHelper.connectionState == RTCSocketHelper.WebSocketConnectionState.CONNECTED }
        screen.findViewById<View>(R.id.ivAnswerCaller).performClick()
        assertEquals(me.id.toLong(), phone.next("newParticipantArrived").getJSONObject("data").getLong("userId"))
        waitFor("the call timer") { screen.findViewById<View>(R.id.tvTime).isShown }
        return Triple(phone, roomId, screen)
    }

    @Test
    fun invitedToAMultiPartyCallMyPhoneRingsAndJoinsTheRoom() {
        // The friend's phone makes a room and calls mine; my phone shows the invitation and,
        // answered, joins the friend in the room.
        val (phone, _, screen) = answerFriendsMultiPartyCall("audio")
        val grid = screen.findViewById<RecyclerView>(R.id.rvRTCTable) // the grid, not the invite panel, sizes its tiles
        waitFor("the friend named in the grid") { grid.texts().any { it.text == friend.name && Rect().let { r -> it.getGlobalVisibleRect(r) && r.height() == it.height } } }
        assertTrue(!switchCameraWordSeen(screen)) // a voice call has no camera, nor its word
        phone.socket.close(1000, null)
    }

    @Test
    fun invitedToAMultiPartyVideoCallFriendsAnsweringAfterMeShowWithTheMediaTheyJoinWith() {
        // The friend calls me and two more friends to a video call; they answer after me,
        // one with video, one with audio.
        val (second, third) = newUser("556") to newUser("557")
        val (phone, roomId, screen) = answerFriendsMultiPartyCall("video", second, third)
        val phones = listOf(second to "video", third to "audio").map { (who, media) ->
            FriendPhone("wss://api.rtcroom.example/rtc_endpoint/room", who).apply { send("cmd" to "joinRoom", "data" to mapOf("roomId" to roomId, "mediaType" to media)) }
        } + phone
        val grid = screen.findViewById<RecyclerView>(R.id.rvRTCTable)
        val tile = { who: UserInfo -> (0 until grid.childCount).map { grid.getChildAt(it) }.single { it.findViewById<TextView>(R.id.tvName).text == who.name } }
        waitFor("each friend's stream") { listOf(friend, second, third).none { tile(it).findViewById<View>(R.id.vLoading).isShown } }
        assertEquals(listOf(false, false, true), listOf(friend, second, third).map { tile(it).findViewById<View>(R.id.ivAvatar).isShown })
        phones.forEach { it.socket.close(1000, null) }
    }

    /** Takes an intent the app started inside its own task as Android does: with FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
     *  the task only comes forward; with NEW_TASK alone a new instance of the class goes on top, with that intent's extras. */
    private fun startInTheTask(intent: Intent) {
        if (intent.flags and Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED == 0)
            open(Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java), intent)
    }

    /** A voice call placed by a tap on [screen] (the current screen), hung up while it rings; then back to [screen]. */
    private fun <T : android.app.Activity> callAndHangUp(screen: ActivityController<T>, tap: T.() -> Unit) {
        val app = RuntimeEnvironment.getApplication()
        screen.get().tap()
        var started: Intent? = null
        waitFor("the call screen") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        screen.pause().stop()
        val call = open(VoipActivity::class.java, started!!)
        call.findViewById<View>(R.id.ivHangUp).performClick()
        waitFor("the call screen to close") { call.isFinishing }
        screens.removeAt(screens.size - 1).pause().stop().destroy()
        shadowOf(app).nextStartedActivity?.let { startInTheTask(it) }
        screen.restart().resume()
    }

    @Test
    fun hangingUpReturnsToTheScreenTheCallWasStartedFrom() {
        // The friend's profile, and the chat, come back as they were once the call is hung up.
        val app = RuntimeEnvironment.getApplication()
        val profile = Robolectric.buildActivity(FriendInfoActivity::class.java,
            Intent(app, FriendInfoActivity::class.java).putExtra("friendInfoList", friendInfo)).also { screens.add(it) }.setup()
        callAndHangUp(profile) { window.decorView.texts().single { it.text == getString(R.string.audio_call) }.performClick() }
        assertTrue(profile.get().window.decorView.texts().any { it.isShown && it.text == friendInfo.showname })

        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("friendInfoList", friendInfo)).also { screens.add(it) }.setup()
        callAndHangUp(chat) { shadowOf(this).clickMenuItem(R.id.menu_item_voice) }
        assertEquals(StringUtils.dealEllipsisStr(friendInfo.showname, 6), chat.get().findViewById<TextView>(R.id.titleContent).text.toString())
    }

    /** A voice call to the friend that is hung up before the friend answers, its screen then closed; the app logs it. */
    private fun cancelledCall() {
        VoipActivity.start(RuntimeEnvironment.getApplication(), ChatHelper.getRtcModelParam("audio", friendInfo))
        val screen = open(VoipActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        waitFor("the call to ring") { call(friend, "GET", "/rtc_netty/initiating").getString("data") != null }
        screen.findViewById<View>(R.id.ivHangUp).performClick()
        waitFor("the call screen to close") { screen.isFinishing }
        screens.removeAt(screens.size - 1).pause().stop().destroy()
        waitFor("the call to be logged") { DataSupport.count(CallLog::class.java) == 1 }
    }

    @Test
    fun cancelledCallIsListedInTheCallsTabAndCanBeDeleted() {
        // A call hung up before the friend answers is logged; the Calls tab lists it, and it can be deleted.
        cancelledCall()
        val tab = callsTab()
        waitFor("the call row") { tab.callAdapter.data.size == 1 }
        val row = tab.callAdapter.data[0]
        assertEquals(me.id, row.sender)
        assertEquals(friend.id, row.receiver)
        assertEquals(friend.id, row.userId) // the other party, and logged as a call I placed
        assertEquals(SessionType.CALL_VOICE_OUT.value, row.sessionType)

        tab.showClearDialog(0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the row to go") { tab.callAdapter.data.isEmpty() }
        assertTrue(DataSupport.findAll(CallLog::class.java).isEmpty())
    }

    @Test
    fun searchFindsTheFriendsCallAndCallsBack() {
        // The call log searched by the friend's name; tapping the found call calls the friend back.
        cancelledCall()
        DataHelper.setFriendMap()
        val app = RuntimeEnvironment.getApplication()
        val tab = callsTab().requireView()
        while (shadowOf(app).nextStartedActivity != null) continue
        tab.toolbarItem(R.id.menu_item_search).performClick()
        assertTrue(tab.texts().any { it.isShown && it.text == app.getString(R.string.call_log) }) // the tab keeps its title
        val search = open(SearchCallsActivity::class.java, shadowOf(app).nextStartedActivity)
        var box: SearchView? = null
        waitFor("the search box") { (search.getTbNavigation()?.menu?.findItem(R.id.menu_item_search)?.actionView as? SearchView)?.also { box = it } != null }
        box!!.setQuery(friendInfo.showname, false)
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the friend's call") { results.adapter?.itemCount == 1 }
        while (shadowOf(app).nextStartedActivity != null) continue
        results.rows()[0].performClick()
        var started: Intent? = null
        waitFor("the call back") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(VoipActivity::class.java.name, started!!.component!!.className)
        val model = started!!.getSerializableExtra("message") as RtcModel
        assertEquals(friendInfo.roomId, model.roomId)
        assertEquals(listOf(friend.id), model.receivers)
    }
}
