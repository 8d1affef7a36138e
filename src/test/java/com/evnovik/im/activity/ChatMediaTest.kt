/*
 * Drives the chat's media and file screens under Robolectric, with user A on the device and friend
 * B sending over B's own socket to a stub server. Setup makes and befriends both users, signs A
 * in, grants storage permissions, stores B as a local friend and opens A's socket, which
 * closeSocket stops after each test. Each test follows one message from B through A's chat list,
 * the friend's chat-files tabs, and the file, preview or video screen that a tap starts. The
 * helpers force layout of recycler lists at a fixed size so rows exist, collect the intents the
 * screens start, and check that views and their drawn text are whole on screen. Results are
 * checked against A's LitePal rows and the bytes of the fetched files.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.signInApp
import com.evnovik.im.sendAs
import com.evnovik.im.startSocket
import com.evnovik.im.texts
import com.evnovik.im.upload
import com.evnovik.im.befriend
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.DownloadSettingHelper
import com.evnovik.im.core.database.dao.DownloadStatus
import com.evnovik.im.fragment.FileFragment
import com.evnovik.im.fragment.PicAndVideoFragment
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.views.MyVideoView
import com.evnovik.im.newUser
import com.evnovik.im.open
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.util.UUID

/** Chat media and files: a file the friend sent is opened from the chat, downloaded and handed to another app; pictures and videos show whole, videos with their controls. */
@RunWith(AppTestRunner::class)
class ChatMediaTest {
    /**
     * The signed-in user on this device, who receives every message.
     */
    private lateinit var a: UserInfo
    /**
     * The friend whose identity sends all messages through sendAs.
     */
    private lateinit var b: UserInfo
    /**
     * B's row as A stores it; its roomId addresses each message fromB sends, and it builds the
     * intents for A's chat and B's friend page.
     */
    private lateinit var friendB: FriendInfo

    @Before
    fun twoFriends() {
        // Started ahead of every other step so that the user, friend and friend-list calls below
        // have a server to reach.
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        a = newUser("562")
        b = newUser("562")
        befriend(a, b)
        signInApp(a)
        // Both storage permissions are granted up front so the screens' permission checks pass
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Fetches A's friend list synchronously, saves it locally and keeps B's saved row; the !!
        // and first fail the setup if the list is null or B is absent.
        friendB = DataHelper.saveFriendsFromNet(ChatInterface.getFriendListSynchronize()!!).first { it.friend_id == b.id }
        // Opened last, once A is signed in and B is stored, so messages arriving on it belong to a
        // known friend.
        startSocket()
    }

    @After
    fun closeSocket() = SocketHelper.stop()

    /** B sends A a message of [type] with [fields] over B's own IM socket, as B's device would. */
    private fun fromB(type: String, fields: String) =
        sendAs(b, """{"receiver":"${a.id}","roomId":"${friendB.roomId}","type":"$type",$fields,"backId":"${UUID.randomUUID()}"}""")

    /**
     * Builds a file message: content "[file]", the server id of the upload, the name, and the size
     * sent as a string. The last test passes a sourceId that no upload returned.
     */
    private fun fileFromB(name: String, sourceId: String, size: Int) =
            fromB("file", """"content":"[file]","sourceId":"$sourceId","fileName":"$name","fileSize":"$size"""")

    /** The first row of [list] that [found] picks, once the list shows it. */
    private fun row(list: RecyclerView, what: String, found: (View) -> Boolean): View {
        var row: View? = null
        waitFor(what) {
            // RecyclerView creates and places its children only during measure and layout, so each
            // poll forces a 1080x1920 pass before it scans them.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            // Only attached children are searched, so a row scrolled out of the laid-out area is
            // never found.
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull(found)
            row != null
        }
        // The !! fails here if the wait ended without a matching row.
        return row!!
    }

    /** Taps the bubble of the file [name] in the chat; answers the file screen it opens. */
    private fun ChatActivity.tapFile(name: String): FileOpenActivity {
        // The bubble is matched by its file-name text, but the click goes to its constraintLayout
        // from the com.rendara.bluebean R class, where the tap is handled.
        row(findViewById(R.id.chatRecyclerView), "the bubble of $name") { it.findViewById<TextView>(R.id.tvChatFileName)?.text?.toString() == name }
                .findViewById<View>(com.rendara.bluebean.R.id.constraintLayout).performClick()
        // The tap only records an intent; open builds FileOpenActivity from it, because
        // Robolectric does not launch started activities by itself.
        return open(FileOpenActivity::class.java, shadowOf(this).nextStartedActivity)
    }

    /** Waits until [screen] hands a file to another app; answers the intent. */
    private fun handedOn(screen: Activity): Intent {
        var view: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is held in view as soon
        // as one is seen rather than asked for twice.
        waitFor("the file handed on") { view = shadowOf(screen).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        return view!!
    }

    /** Chat files > Photos and videos of the friend, opened from the friend's page; answers the screen and the tile list. */
    private fun mediaList(): Pair<ChatFileActivity, RecyclerView> {
        // Reaches the chat files through the friend page's entry, as the user does, instead of
        // starting ChatFileActivity directly.
        val info = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        info.findViewById<View>(R.id.friend_info_ll_file).performClick()
        val files = open(ChatFileActivity::class.java, shadowOf(info).nextStartedActivity)
        // Returns PicAndVideoFragment's tile list; first fails if that fragment is not attached
        // yet. Tests that need the other tab look up FileFragment themselves.
        return files to files.supportFragmentManager.fragments.first { it is PicAndVideoFragment }.requireView().findViewById(R.id.rv_recyclerview)
    }

    /**
     * Encodes a blank, all-black RGB image of the given size to JPEG; for example, 30x90 gives a
     * picture three times taller than wide.
     */
    private fun jpeg(width: Int, height: Int) =
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    /**
     * True only when the view is shown, its visible rectangle on screen has its full width and
     * height, and it has some height; a view clipped by a parent or by the screen fails.
     */
    private fun View.wholeOnScreen() = Rect().let { isShown && getGlobalVisibleRect(it) && it.width() == width && it.height() == height && height > 0 }

    /** The words a control writes when drawn on the screen. */
    private fun View.drawnWords() = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)).let { canvas ->
        draw(canvas)
        (0 until shadowOf(canvas).textHistoryCount).map { shadowOf(canvas).getDrawnTextEvent(it).text }
    }

    /** [control] is whole on the screen and reads the string [word] (not a bare shape). */
    private fun reads(control: View, word: Int) {
        // Waits first because a control may be laid out some time after its screen opens; the
        // content description names the control in the wait's message.
        waitFor("the ${control.contentDescription} control") { control.wholeOnScreen() }
        // Exactly one text draw, equal to the string, must occur, so a control that draws only an
        // icon, or extra text, fails.
        assertEquals(listOf(control.context.getString(word)), control.drawnWords())
    }

    /**
     * The host has no video decoder, so the video view's player is prepared here as Android prepares it (a 3 s clip of
     * 640x360); then the video spans [page]'s width, whole on screen, with the play / time / seek row whole on screen.
     */
    private fun playsWithItsControls(page: View) {
        val video = page.findViewById<MyVideoView>(R.id.videoView)
        // The media info provider must be set before prepare, which reads it to get the 3000 ms
        // duration.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // The player is opened on the path the video view was given, so it stands for that view's
        // clip.
        val player = MediaPlayer().apply { setDataSource(shadowOf(video).videoPath); prepare() }
        // videoWidth and videoHeight are private fields of the shadow, so they are set by
        // reflection; 640x360 gives the clip a 16:9 frame.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640)
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 360)
        // Calls the view's own prepared listener with this player, which is the point where the
        // view sizes itself and fills in its controls.
        shadowOf(video).onPreparedListener.onPrepared(player)
        waitFor("the video across the page") { video.width == page.width && video.wholeOnScreen() }
        listOf(R.id.ivPlay, R.id.seekBar, R.id.tvTime).forEach { assertTrue(page.findViewById<View>(it).wholeOnScreen()) }
        // The 3000 ms duration shows as 00:03.
        assertEquals("00:03", page.findViewById<TextView>(R.id.tvTime).text.toString())
        reads(page.findViewById(R.id.ivVideoClose), R.string.close)
        // Once prepared, the play control must read pause, so playback starts without a further
        // tap.
        reads(page.findViewById(R.id.ivPlay), R.string.pause)
    }

    @Test
    fun aReceivedFileIsDownloadedAndHandedToAnotherApp() {
        val bytes = "minutes of the meeting".toByteArray()
        // The chat is opened before B sends, so each bubble must appear in a screen that is
        // already showing.
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        // A type outside the known table (.csv) is handed on as any type, for the user to choose a viewer.
        listOf("minutes.txt" to "text/plain", "sheet.csv" to "*/*").forEach { (file, type) ->
            fileFromB(file, upload(b, file, bytes), bytes.size)
            // Each file gets its own file screen, opened from its own bubble.
            val screen = chat.tapFile(file)
            assertTrue(listOf(R.id.progressView, R.id.pb).none { screen.findViewById<View>(it).isShown }) // no ring nor spinner before the fetch
            screen.findViewById<View>(R.id.btStatus).performClick() // files are not fetched by themselves unless set so
            // Straight after the tap the progress ring shows, so the fetch has begun.
            assertTrue(screen.findViewById<View>(R.id.progressView).isShown)
            // handedOn waits through the download until the screen starts the view intent.
            val view = handedOn(screen)
            assertEquals(type, view.type)
            // A's stored copy of B's message, found by name and sender, gives the path the file
            // was saved to.
            val got = DataSupport.where("fileName=? and sender=?", file, b.id).findFirst(ChatMessage::class.java)
            // The handed-on URI ends in the saved file's name, so the other app receives the
            // downloaded copy.
            assertEquals(File(got.local_path).name, view.data!!.lastPathSegment)
            assertArrayEquals(bytes, File(got.local_path).readBytes())
            // The file screen finishes itself once it has handed the file on.
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun aFileUnderTheFriendsChatFilesIsFetchedByItselfWhenSetSo() {
        // File auto-download is set to Wi-Fi and cellular and saved before B sends, so it applies
        // to this file.
        DownloadSettingHelper.getDownloadSettingRecord().apply { fileDownloadState = DownloadStatus.wifiAndCellular.type; save() }
        // 5000 bytes cycling through 0 to 96, so a cut-short or reordered download would fail the
        // byte comparison.
        val bytes = ByteArray(5000) { (it % 97).toByte() }
        fileFromB("scan.pdf", upload(b, "scan.pdf", bytes), bytes.size)
        // Exactly one stored file message must exist before the chat files are opened.
        waitFor("the file kept") { DataSupport.where("type=?", "file").count(ChatMessage::class.java) == 1 }
        // Only the screen is kept; the media tile list is not needed here.
        val (files) = mediaList()
        // Page 1 of the pager is turned to, and its FileFragment is then looked up.
        files.findViewById<ViewPager>(R.id.vpPager).currentItem = 1
        val page = files.supportFragmentManager.fragments.first { it is FileFragment }.requireView()
        // Matches the row by any of its texts reading scan.pdf, then keeps that text view.
        val name = row(page.findViewById(R.id.rv_recyclerview), "scan.pdf in the chat files") { r -> r.texts().any { it.text.toString() == "scan.pdf" } }
                .texts().first { it.text.toString() == "scan.pdf" }
        // Climbs from the name's text view through its parents to the nearest one with a click
        // listener.
        generateSequence<View>(name) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() // a tap on the file's name
        val screen = open(FileOpenActivity::class.java, shadowOf(files).nextStartedActivity)
        // A .pdf is handed on with the type application/pdf.
        assertEquals("application/pdf", handedOn(screen).type)
        // The saved copy holds exactly the 5000 bytes that were sent.
        assertArrayEquals(bytes, File(DataSupport.where("type=?", "file").findFirst(ChatMessage::class.java).local_path).readBytes())
        // A file of a type outside the known table, fetched on arrival, opens from its bubble in the chat.
        fileFromB("data.json", upload(b, "data.json", bytes), bytes.size)
        // Waits until the arrival fetch has written the file, before the chat is even opened.
        waitFor("data.json fetched") { DataSupport.where("fileName=?", "data.json").findFirst(ChatMessage::class.java)?.localFileExists() == true }
        assertEquals("*/*", handedOn(open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB)).tapFile("data.json")).type)
    }

    @Test
    fun aPictureTappedInTheChatOpensInThePreviewAtFullSizeAndWholeFromTheMediaList() {
        // 30 wide by 90 tall, so on a tall page its height, not its width, limits how far it can
        // be scaled up.
        val picture = jpeg(30, 90)
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        // measureInfo is itself JSON carried inside a string, which is why its quotes are escaped.
        fromB("image", """"content":"[image]","sourceId":"${upload(b, "tower.jpg", picture)}","fileName":"tower.jpg",""" +
                """"fileSize":"${picture.size}","measureInfo":"{\"width\":30,\"height\":90}"""")
        waitFor("the full picture, fetched as it arrives") {
            // No download setting is changed here; the wait passes only once image_path holds
            // exactly the bytes that were sent.
            DataSupport.where("type=?", "image").findFirst(ChatMessage::class.java)?.image_path?.let { File(it).exists() && File(it).readBytes().contentEquals(picture) } == true
        }
        // The first row that has a thumbnail is the picture's bubble; the tap goes to the
        // thumbnail.
        row(chat.findViewById(R.id.chatRecyclerView), "the picture") { it.findViewById<View>(R.id.thumbnailView) != null }
                .findViewById<View>(R.id.thumbnailView).performClick()
        val preview = open(PreviewActivity::class.java, shadowOf(chat).nextStartedActivity)
        // With one picture in the chat the preview's indicator reads 1/1.
        waitFor("the preview") { preview.findViewById<TextView>(R.id.tvIndicator).text.toString() == "1/1" }
        val page = preview.findViewById<ViewPager>(R.id.viewPager)
        // The page must be laid out with some height, and the photo view must be exactly that
        // tall.
        waitFor("the picture to fill its page") { page.height > 0 && preview.findViewById<View>(R.id.ivPhotoView).height == page.height }
        waitFor("the full-image button to go") { !preview.findViewById<View>(R.id.btn_show_origin).isShown }
        assertEquals(Color.WHITE, preview.findViewById<TextView>(R.id.tvIndicator).currentTextColor) // on the black page
        val (files, tiles) = mediaList()
        row(tiles, "the picture's tile") { it.findViewById<View>(R.id.media_thumbnail) != null }.performClick()
        // A tile tap in the chat files opens BigImageActivity, not the preview.
        val image = open(BigImageActivity::class.java, shadowOf(files).nextStartedActivity).findViewById<ImageView>(R.id.image)
        waitFor("the picture") { image.drawable != null && image.height > 0 }
        // Maps the drawable's own bounds through the image matrix to find where it is drawn inside
        // the view.
        val drawn = RectF(0f, 0f, image.drawable.intrinsicWidth.toFloat(), image.drawable.intrinsicHeight.toFloat()).also { image.imageMatrix.mapRect(it) }
        // All four drawn edges must lie inside the view, so no part of the picture is cropped.
        assertTrue("the whole picture on the screen: $drawn", image.wholeOnScreen() && drawn.top >= 0f && drawn.bottom <= image.height && drawn.left >= 0f && drawn.right <= image.width)
        // The drawn height must match the view's to within 1 px; a 30x90 picture fitted to the
        // screen is bound by its height, so it spans from top to bottom.
        assertEquals(image.height.toFloat(), drawn.height(), 1f) // as tall as the screen
    }

    @Test
    fun aVideoFromItsBubbleAndFromTheMediaListPlaysAcrossItsPageWithItsControls() {
        DownloadSettingHelper.getDownloadSettingRecord().apply { videoDownloadState = DownloadStatus.closed.type; save() } // fetched when opened, not as they arrive
        // 3000 bytes with arbitrary content; nothing decodes them, because playback is simulated.
        val video = ByteArray(3000) { it.toByte() }
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        // Two videos, each with its own upload and a 64x36 frame picture uploaded and linked
        // through frameUrl.
        for (n in 1..2) fromB("video", """"content":"[video]","sourceId":"${upload(b, "clip$n.mp4", video)}","fileName":"clip$n.mp4","fileSize":"${video.size}",""" +
                """"measureInfo":"{\"width\":640,\"height\":360,\"frameUrl\":\"https://file.example/file/download?id=${upload(b, "frame.jpg", jpeg(64, 36))}\"}"""")
        // The first bubble with a thumbnail is tapped on its constraintLayout, as for files.
        row(chat.findViewById(R.id.chatRecyclerView), "the videos") { it.findViewById<View>(R.id.thumbnailView) != null }
                .findViewById<View>(com.rendara.bluebean.R.id.constraintLayout).performClick()
        val preview = open(PreviewActivity::class.java, shadowOf(chat).nextStartedActivity)
        val pager = preview.findViewById<ViewPager>(R.id.viewPager)
        // ViewPager keeps its neighbouring pages attached, so a page counts only when its video
        // view is whole on screen, which rules out the one beside it.
        fun page() = (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.videoView).wholeOnScreen() }
        waitFor("the tapped video fetched", 30) { page() != null }
        // Once the tapped video is fetched, no show-original button, progress ring or cover
        // remains over it.
        listOf(R.id.btn_show_origin, R.id.progressView, R.id.ivCover).forEach { assertFalse(preview.findViewById<View>(it).isShown) }
        playsWithItsControls(page()!!)
        // 1 - currentItem flips between pages 0 and 1; false turns the page without animation.
        pager.setCurrentItem(1 - pager.currentItem, false) // swiped to the other video, not fetched yet: a tap on its play control fetches it
        val cover = preview.findViewById<View>(R.id.ivCover)
        // The unfetched page shows its cover as the play control.
        waitFor("the play control") { cover.wholeOnScreen() }
        reads(cover, R.string.play)
        cover.performClick()
        // Fetched means the page's video view is whole on screen and the cover has gone.
        waitFor("the other video fetched", 30) { page() != null && !cover.isShown }

        val (files, tiles) = mediaList()
        // The first media tile is opened from the chat files this time, in VideoViewActivity.
        row(tiles, "the video's tile") { it.findViewById<View>(R.id.media_thumbnail) != null }.performClick()
        val screen = open(VideoViewActivity::class.java, shadowOf(files).nextStartedActivity)
        playsWithItsControls(screen.findViewById(R.id.rootView))
        // Once prepared, the still frame and the progress bar are hidden.
        listOf(R.id.ivVideoFrame, R.id.progressBar).forEach { assertFalse(screen.findViewById<View>(it).isShown) }
        shadowOf(screen.findViewById<MyVideoView>(R.id.videoView)).onCompletionListener.onCompletion(null) // played to its end
        // At the end the cover returns as a replay control, and the play control reads play again.
        reads(screen.findViewById(R.id.ivVideoCover), R.string.replay)
        reads(screen.findViewById(R.id.ivPlay), R.string.play)
    }

    @Test
    fun aReceivedVideosBubbleIsItsFrameWithPlayAndTimeAndFromChatFilesFirstItIsFetchedAndPlays() {
        DownloadSettingHelper.getDownloadSettingRecord().apply { videoDownloadState = DownloadStatus.closed.type; save() } // fetched when opened, not as they arrive
        val video = ByteArray(3000) { it.toByte() }
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        // This message carries a duration of "12", seconds by what the bubble shows.
        fromB("video", """"content":"[video]","sourceId":"${upload(b, "clip.mp4", video)}","fileName":"clip.mp4","fileSize":"${video.size}","duration":"12",""" +
                """"measureInfo":"{\"width\":640,\"height\":360,\"frameUrl\":\"https://file.example/file/download?id=${upload(b, "frame.jpg", jpeg(64, 36))}\"}"""")
        // The bubble is the thumbnailView group of the first row that has one.
        val bubble = row(chat.findViewById(R.id.chatRecyclerView), "the video") { it.findViewById<View>(R.id.thumbnailView) != null }.findViewById<ViewGroup>(R.id.thumbnailView)
        // Converts a view's bounds into the bubble's coordinates, so positions of nested views can
        // be compared.
        fun place(view: View) = Rect(0, 0, view.width, view.height).also { bubble.offsetDescendantRectToMyCoords(view, it) }
        val frame = place(bubble.findViewById(R.id.ivThumbnail))
        assertEquals(frame.height(), bubble.height) // no band under the frame
        val (cover, time) = bubble.findViewById<View>(R.id.ivVideoCover) to bubble.findViewById<TextView>(R.id.tvVideoTime)
        listOf(cover, time).forEach { assertTrue(it.isShown && frame.contains(place(it))) } // Play and the time on the frame
        // The cover draws the play string as text, not only a shape.
        assertEquals(listOf(chat.getString(R.string.play)), cover.drawnWords())
        // The duration of 12 shows as 00:12.
        assertEquals("00:12", time.text.toString())
        // Neither a progress ring nor a spinner shows on a video that has not been fetched.
        listOf(R.id.progressView, R.id.pb).forEach { assertFalse(bubble.findViewById<View>(it).isShown) }

        val (files, tiles) = mediaList() // not opened in the chat: fetched by the video screen
        row(tiles, "the video's tile") { it.findViewById<View>(R.id.media_thumbnail) != null }.performClick()
        val screen = open(VideoViewActivity::class.java, shadowOf(files).nextStartedActivity)
        // The video view gets a path only once the screen has fetched the clip.
        waitFor("the video fetched", 30) { shadowOf(screen.findViewById<MyVideoView>(R.id.videoView)).videoPath != null }
        // The fetched file holds exactly the uploaded bytes.
        assertArrayEquals(video, File(shadowOf(screen.findViewById<MyVideoView>(R.id.videoView)).videoPath).readBytes())
        playsWithItsControls(screen.findViewById(R.id.rootView))
    }

    @Test
    fun theChatFilesTabsStillListThePictureAndTheFileAfterTheScreenTurns() {
        val picture = jpeg(30, 90)
        fromB("image", """"content":"[image]","sourceId":"${upload(b, "tower.jpg", picture)}","fileName":"tower.jpg",""" +
                """"fileSize":"${picture.size}","measureInfo":"{\"width\":30,\"height\":90}"""")
        val bytes = "minutes of the meeting".toByteArray()
        fileFromB("minutes.txt", upload(b, "minutes.txt", bytes), bytes.size)
        // Both messages must be stored before the chat files are opened, so the tabs have rows to
        // list.
        waitFor("the picture and the file kept") { DataSupport.where("type=? or type=?", "image", "file").count(ChatMessage::class.java) == 2 }
        val info = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        info.findViewById<View>(R.id.friend_info_ll_file).performClick()
        // setup runs create, start and resume; recreate then tears the activity down and builds it
        // again with the same intent, as a configuration change does.
        val files = Robolectric.buildActivity(ChatFileActivity::class.java, shadowOf(info).nextStartedActivity).setup()
                .recreate().get() // the screen turned: the system builds it and its tabs again
        // Looks each tab up by fragment class in the rebuilt screen, so the lists checked are the
        // new ones.
        fun tab(type: Class<*>): RecyclerView = files.supportFragmentManager.fragments.first { type.isInstance(it) }.requireView().findViewById(R.id.rv_recyclerview)
        // The picture's tile still appears after the rebuild.
        row(tab(PicAndVideoFragment::class.java), "the picture's tile") { it.findViewById<View>(R.id.media_thumbnail) != null }
        val file = row(tab(FileFragment::class.java), "minutes.txt") { r -> r.texts().any { it.text.toString() == "minutes.txt" } }
        assertTrue(file.texts().any { it.text.toString() == friendB.showname }) // the sender is still named
    }

    @Test
    fun aFileTheServerNoLongerHoldsFailsAndCanBeRetried() {
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        // A 4-byte file whose sourceId no upload returned, so the server has nothing to send.
        fileFromB("gone.txt", "987654321", 4)
        val screen = chat.tapFile("gone.txt")
        val button = screen.findViewById<TextView>(R.id.btStatus)
        button.performClick()
        // The failure is shown as the download_failed toast.
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.download_failed) }
        // The status button stays visible, so the user can tap it again to retry.
        assertEquals(View.VISIBLE, button.visibility)
        // The failed fetch is recorded in the stored message's downloadState.
        assertEquals(2, DataSupport.where("type=? and sender=?", "file", b.id).findFirst(ChatMessage::class.java).downloadState)
    }
}
