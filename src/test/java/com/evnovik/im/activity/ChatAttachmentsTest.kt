/*
 * Drives the chat screen under Robolectric against a stub server. Each test has signed-in user A
 * send one kind of attachment through the real screens, then polls the server as B for the stored
 * message and downloads its payload to compare bytes. Setup runs in a fixed order: the server
 * starts, both users are created and befriended, A signs in, permissions are granted, the friend
 * list is synced so friendB carries the room id, and the socket opens last. Screens hand results
 * back through the shadow activities' started-for-result intents. Tests that depend on timing
 * advance the main looper by hand.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.signInApp
import com.evnovik.im.upload
import com.evnovik.im.row
import com.evnovik.im.rows
import com.evnovik.im.sendAs
import com.evnovik.im.startSocket
import com.evnovik.im.befriend
import com.evnovik.im.call
import com.evnovik.im.nextIntent
import com.evnovik.im.texts
import com.evnovik.im.amap.AMapLocationActivity
import com.solvidor.placepicker.PlacePickerActivity
import com.evnovik.im.download
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.widget.AudioRecorderButton
import com.evnovik.im.common.widget.ChatMore
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.newUser
import com.evnovik.im.open
import com.evnovik.im.views.RecordedButton
import com.evnovik.im.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO

/** Attachments in a one-to-one chat, sent by A in the app and read back as B over the server. */
@RunWith(AppTestRunner::class)
class ChatAttachmentsTest {
    /**
     * Set in twoFriends before every test: a is the user signed into the app, and b is the friend
     * whose side is read back over the server.
     */
    private lateinit var a: UserInfo
    private lateinit var b: UserInfo
    /**
     * B as A's stored friend list holds it; its roomId addresses both the chat screen and the
     * server queries.
     */
    private lateinit var friendB: FriendInfo

    @Before
    fun twoFriends() {
        // The server has to be up before newUser and befriend can call it.
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        a = newUser("561")
        b = newUser("561")
        befriend(a, b)
        signInApp(a)
        // Storage, camera and microphone are granted up front so the album, camera and voice paths
        // run without a permission prompt; location is granted only in the test that needs it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // first throws if B is missing from the synced list, so a failed befriend stops the test
        // here rather than later.
        friendB = syncFriends().first { it.friend_id == b.id }
        startSocket()
    }

    /**
     * Runs after every test, so no socket outlives the test that opened it.
     */
    @After
    fun closeSocket() = SocketHelper.stop()

    /** The friend list fetched and stored as the Contacts tab does. */
    private fun syncFriends(): List<FriendInfo> = DataHelper.saveFriendsFromNet(ChatInterface.getFriendListSynchronize()!!)

    /**
     * initIntent is given friendB, so the screen opened is the chat with B.
     */
    private fun openChat(): ChatActivity = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))

    /** The message of [type] that the server holds for B from A, once it is there. */
    private fun received(type: String): JSONObject {
        // Assigned inside the lambda, which waitFor repeats until it returns true.
        var found: JSONObject? = null
        waitFor("B to get a $type message") {
            // Fetches B's offline messages for the room and keeps the first of the wanted type;
            // messages of other types are skipped, so each test finds the one it sent.
            found = call(b, "GET", "/single_netty/getOfflineMsgV129?roomId=${friendB.roomId}").getJSONArray("data")
                    .map { it as JSONObject }.firstOrNull { it.getString("type") == type }
            found != null
        }
        // Checks that the message came from A, not from something B sent itself.
        assertEquals(a.id, found!!.getString("sender"))
        return found!!
    }

    /**
     * Encodes an all-black RGB JPEG of the given size; the picture test expects these same numbers
     * in measureInfo.
     */
    private fun jpeg(width: Int, height: Int): ByteArray =
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /** Opens the chat's "more" panel and taps its item [label]; returns the intent of the screen asked for a result. */
    private fun ChatActivity.more(label: Int): Intent {
        findViewById<View>(R.id.ivChatMore).performClick()
        // The panel item is found by its visible label, and !! fails the test if no row has that
        // text.
        findViewById<ChatMore>(R.id.chatMore).findViewById<RecyclerView>(R.id.recyclerView).row(getString(label))!!.performClick()
        // Runs the work the click posted, so the started activity has been recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Reading nextStartedActivityForResult removes that entry, so a later call sees the next
        // start.
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    /** Hands the result that [screen] finished with back to the chat that asked with [asked]. */
    private fun ChatActivity.answer(asked: Intent, screen: Activity) {
        // Once the screen is finishing, its resultCode and resultIntent are final.
        waitFor("${screen.javaClass.simpleName} to answer") { screen.isFinishing }
        // Delivers the result as onActivityResult for the request that started asked.
        shadowOf(this).receiveResult(asked, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }

    /**
     * Sends one event at x 10 and the given y, with downTime 0; a large negative y places the
     * finger well above the view.
     */
    private fun View.touch(action: Int, y: Float = 10f) = dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, y, 0))

    /** The file the voice button's recorder writes to, filled with [bytes] as the microphone would. */
    private fun AudioRecorderButton.recorded(bytes: ByteArray): File =
            File(shadowOf(ReflectionHelpers.getField<MediaRecorder>(this, "recorder")).outputPath).apply { writeBytes(bytes) }

    @Test
    fun aPictureFromTheAlbumIsUploadedAndReachesTheFriend() {
        val chat = openChat()
        chat.findViewById<View>(R.id.ivChatAlbum).performClick()
        val asked = shadowOf(chat).nextStartedActivityForResult.intent
        // Tapping the album button must ask with ACTION_PICK before a picked uri is handed back.
        assertEquals(Intent.ACTION_PICK, asked.action)
        val picture = File(chat.filesDir, "beach.jpg").apply { writeBytes(jpeg(40, 30)) }
        // A content uri from the app's FileProvider, so the chat has to resolve it back to the
        // file's bytes.
        val picked = FileProvider.getUriForFile(chat, chat.packageName + ".fileProvider", picture)
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, Intent().setData(picked))

        val m = received("image")
        assertArrayEquals(picture.readBytes(), download(m.getString("sourceId")))
        // measureInfo is a JSON string inside the message and is parsed a second time; 40 and 30
        // come from jpeg(40, 30).
        val size = JSON.parseObject(m.getString("measureInfo"))
        assertEquals(40, size.getIntValue("width"))
        assertEquals(30, size.getIntValue("height"))
    }

    /** The host's media reader, which reads any video as 12 s at 64x48 with a first frame of that size. */
    @Implements(MediaMetadataRetriever::class)
    class AnyVideoReader : ShadowMediaMetadataRetriever() {
        @Implementation
        override fun getFrameAtTime(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

        @Implementation
        override fun extractMetadata(keyCode: Int): String? = mapOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "64",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "48", MediaMetadataRetriever.METADATA_KEY_DURATION to "12000")[keyCode]
    }

    @Test
    @Config(shadows = [AnyVideoReader::class])
    fun aVideoFromTheAlbumIsUploadedAndReachesTheFriendAndItsBubbleShowsPlayOnItsFrame() {
        val chat = openChat()
        chat.findViewById<View>(R.id.ivChatAlbum).performClick()
        val asked = shadowOf(chat).nextStartedActivityForResult.intent
        // 3000 bytes counting up and wrapping at 256; the shadow reader supplies the video's size
        // and length.
        val clip = File(chat.filesDir, "walk.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(chat, chat.packageName + ".fileProvider", clip)))

        assertArrayEquals(clip.readBytes(), download(received("video").getString("sourceId")))
        var bubble: View? = null
        waitFor("Play on the sent video") {
            // single fails if more than one row has a play icon; the loop repeats until the icon
            // is actually shown.
            bubble = chat.findViewById<RecyclerView>(R.id.chatRecyclerView).rows().single { it.findViewById<View>(R.id.ivVideoIcon) != null }
            bubble!!.findViewById<View>(R.id.ivVideoIcon).isShown
        }
        val (frame, play) = listOf(R.id.thumbnailView, R.id.ivVideoIcon).map { bubble!!.findViewById<View>(it) }
        assertEquals(frame.left + frame.width / 2f, play.left + play.width / 2f, 1f) // centred on the frame
        assertEquals(frame.top + frame.height / 2f, play.top + play.height / 2f, 1f)
    }

    @Test
    fun aPhotoTakenInTheChatIsUploadedAndReachesTheFriend() {
        ShadowBitmapFactory.setAllowInvalidImageData(true) // the host's camera answers an empty picture
        val chat = openChat()
        chat.findViewById<View>(R.id.ivChatCamera).performClick()
        val camera = open(MediaRecorderActivity::class.java, shadowOf(chat).nextStartedActivity)
        val surface = camera.findViewById<android.view.SurfaceView>(R.id.surfaceView)
        // Calls the fake holder's callbacks so the camera screen reacts as though its surface had
        // just appeared.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        val shutter = camera.findViewById<RecordedButton>(R.id.rbStart)
        // A down and an up with no looper time between them, then an idle so the shutter's posted
        // work runs.
        shutter.touch(MotionEvent.ACTION_DOWN)
        shutter.touch(MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idle()
        // The confirm button sends the taken picture back to the chat.
        camera.findViewById<View>(R.id.ivVideoSuccess).performClick()

        val m = received("image")
        assertTrue(download(m.getString("sourceId")).isNotEmpty())
        // Advances one second so the camera screen's delayed work can run before checking that it
        // has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(camera.isFinishing)
    }

    @Test
    fun aVoiceMessageHeldToRecordIsUploadedAndReachesTheFriend() {
        val chat = openChat()
        val mic = chat.findViewById<AudioRecorderButton>(R.id.btnAudioRecord)
        mic.touch(MotionEvent.ACTION_DOWN)
        // 3000 bytes cycling through 0 to 250, so a dropped or reordered byte changes the
        // downloaded copy.
        val voice = ByteArray(3000) { (it % 251).toByte() }
        // Must follow ACTION_DOWN, since the recorder's output path exists only once recording has
        // begun.
        mic.recorded(voice)
        // A 2500 ms hold, which the message below reports as duration "2".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        mic.touch(MotionEvent.ACTION_UP)

        val m = received("audio")
        assertEquals("2", m.getString("duration"))
        assertArrayEquals(voice, download(m.getString("sourceId")))
    }

    @Test
    fun aVoiceMessageFromTheFriendIsFetchedAsItArrivesAndPlaysWhenTapped() {
        val voice = ByteArray(2000) { (it % 13).toByte() }
        // The clip is stored on the server as B, and its id goes into the message B sends.
        val id = upload(b, "clip.m4a", voice)
        val chat = openChat()
        // Sent by B as raw JSON with a fresh backId; the duration of 3 is what the bubble should
        // show.
        sendAs(b, """{"receiver":"${a.id}","roomId":"${friendB.roomId}","type":"audio","content":"[voice]","sourceId":"$id",""" +
                """"duration":"3","fileName":"clip.m4a","fileSize":"${voice.size}","backId":"${UUID.randomUUID()}"}""")
        val list = chat.findViewById<RecyclerView>(R.id.chatRecyclerView)
        // Polls A's local database until the audio message from B reaches sendState 1.
        waitFor("the clip fetched as it arrives") { DataSupport.where("type=? and sender=?", "audio", b.id).findFirst(ChatMessage::class.java)?.sendState == 1 }
        var bubble: View? = null // found once fetched: the row is bound anew then
        waitFor("the friend's voice bubble") {
            bubble = list.rows().mapNotNull { it.findViewById<View>(R.id.item_chat_left_voice_ll_content) }.firstOrNull()
            bubble != null
        }
        val time = bubble!!.findViewById<TextView>(R.id.item_chat_txt_left_duration) // not cut to the name's width
        // The label must read 3 followed by a double quote and end inside its parent's width.
        assertTrue(time.text.toString() == "3\"" && time.right <= (time.parent as View).width)
        var played: DataSource? = null // what the host's player was playing once it started
        // Every source the host player opens lasts 3000 ms with no preparation delay; an event 1
        // ms in records what is playing.
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(3000, 0).apply { scheduleEventAtOffset(1) { _, player -> played = player.dataSource } }
        }
        bubble!!.performClick()
        // Each poll moves the looper 10 ms so the player reaches the 1 ms event.
        waitFor("the clip to play") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); played != null }
        val clip = DataSupport.where("type=? and sender=?", "audio", b.id).findFirst(ChatMessage::class.java)
        assertArrayEquals(voice, File(clip.local_path).readBytes())
        // The player must be playing the downloaded local copy, whose bytes were checked just
        // above.
        assertEquals(DataSource.toDataSource(clip.local_path), played)
    }

    @Test
    fun aVoiceMessageTooShortOrSlidAwayIsDropped() {
        val chat = openChat()
        val mic = chat.findViewById<AudioRecorderButton>(R.id.btnAudioRecord)
        // Two cases: a 500 ms hold with the finger inside the button, and a 2500 ms hold slid to y
        // -1000; each must delete its recording.
        for ((held, y) in listOf(500L to 10f, 2500L to -1000f)) {
            mic.touch(MotionEvent.ACTION_DOWN)
            val clip = mic.recorded(ByteArray(100))
            mic.touch(MotionEvent.ACTION_MOVE, y)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held))
            mic.touch(MotionEvent.ACTION_UP, y)
            assertFalse(clip.exists())
        }
        // Neither attempt may leave an audio message in the local database.
        assertEquals(0, DataSupport.where("type=?", "audio").count(ChatMessage::class.java))
    }

    @Test
    fun aFileFromTheRecentListIsUploadedAndReachesTheFriend() {
        // The file is written under Download on external storage, where the recent list should
        // show it by name.
        val doc = File(Environment.getExternalStorageDirectory(), "Download/report.pdf")
        doc.parentFile!!.mkdirs()
        doc.writeText("quarterly numbers")
        val chat = openChat()
        val asked = chat.more(R.string.file)
        val files = open(FileRecentActivity::class.java, asked)
        files.findViewById<RecyclerView>(R.id.recyclerView).row("report.pdf")!!.performClick()
        // The file screen finishes with its result, which goes back to the chat that asked.
        chat.answer(asked, files)

        val m = received("file")
        assertEquals("report.pdf", m.getString("fileName"))
        assertEquals("quarterly numbers", String(download(m.getString("sourceId"))))
    }

    @Test
    fun aFileOverTheSizeLimitIsRefused() {
        val big = File(Environment.getExternalStorageDirectory(), "Download/film.zip")
        big.parentFile!!.mkdirs()
        // 10240000 zero bytes, written before the list screen opens.
        big.writeBytes(ByteArray(10240000))
        // Opened on its own, not from the chat, since only the refusal is checked.
        val files = open(FileRecentActivity::class.java)
        files.findViewById<RecyclerView>(R.id.recyclerView).row("film.zip")!!.performClick()
        // The toast text is compared with the string resource, and the screen must stay open, so
        // no result goes back.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == files.getString(R.string.out_size_group_chagt2) }
        assertFalse(files.isFinishing)
    }

    @Test
    fun aPickedPlaceReachesTheFriendAndBothBubblesOpenTheLocationScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)
        val chat = openChat()
        val asked = chat.more(R.string.location)
        val picker = open(PlacePickerActivity::class.java, asked)
        // The picker's content root holds the place list as its first child.
        val places = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // first throws if no entry has that exact text.
        val museum = (0 until places.count).first { places.getItemAtPosition(it).toString() == "中国国家博物馆" }
        places.performItemClick(places, museum, museum.toLong())
        chat.answer(asked, picker)

        // locationInfo is a nested JSON string and is parsed again; latitude is compared within
        // 1e-6.
        val sent = JSON.parseObject(received("location").getString("locationInfo"))
        assertEquals("中国国家博物馆", sent.getString("name"))
        assertEquals(39.9038, sent.getDoubleValue("latitude"), 1e-6)
        // The friend answers with a place of its own; both show as bubbles, and a tap opens the place.
        sendAs(b, """{"receiver":"${a.id}","roomId":"${friendB.roomId}","type":"location","content":"[location]",""" +
                """"locationInfo":"{\"name\":\"天安门\",\"address\":\"东长安街\",\"latitude\":39.9087,\"longitude\":116.3975}",""" +
                """"backId":"${UUID.randomUUID()}"}""")
        val list = chat.findViewById<RecyclerView>(R.id.chatRecyclerView)
        // The friend's place is checked first, then A's own; each bubble must open the location
        // screen showing that name.
        for (place in listOf("天安门", "中国国家博物馆")) {
            waitFor("the bubble of $place") { list.rows().any { r -> r.texts().any { it.text.startsWith(place) } } }
            // The row is matched by text that starts with the name, since the bubble may add more
            // after it.
            list.rows().first { r -> r.texts().any { it.text.startsWith(place) } }.findViewById<View>(R.id.constraintLayout).performClick()
            val shown = open(AMapLocationActivity::class.java, chat.nextIntent())
            assertEquals(place, shown.findViewById<TextView>(R.id.tvLocName).text.toString())
        }
    }

    @Test
    fun aFriendsCardReachesTheFriend() {
        // A third user, who becomes A's friend and is then sent as the card.
        val c = newUser("561")
        call(c, "PUT", "/user_netty/updateInfo", """{"name":"Carol"}""")
        // C's device uploaded its keys at sign-in, as every device does; the card list offers such friends.
        call(c, "POST", "/user_netty/saveUserPublicKey", """{"identityKey":"i","signedKey":"s","signedKeyId":1,"signedKeySignature":"g"}""")
        befriend(a, c)
        // Resyncs so the new friend is in A's stored list before the card picker reads it.
        syncFriends()
        val chat = openChat()
        val asked = chat.more(R.string.contact_card)
        val select = open(SelectFriendListActivity::class.java, asked)
        // The row is found by display name inside the index layout's recycler view.
        select.findViewById<IndexableLayout>(R.id.indexLayout).recyclerView.row("Carol")!!.performClick()
        chat.answer(asked, select)

        // The card's content is itself a JSON string that carries the friend's id and name.
        val card = JSON.parseObject(received("card").getString("content"))
        assertEquals(c.id, card.getString("friendId"))
        assertEquals("Carol", card.getString("name"))
    }
}
