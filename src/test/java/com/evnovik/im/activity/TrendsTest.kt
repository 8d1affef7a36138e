/*
 * Drives the trends screens the way a user would, under Robolectric and against a StubServer
 * started for each test. Each test seeds trends, comments or replies over HTTP through `call`,
 * opens an activity, taps its views, and then checks both what the screen shows and what the
 * server returns. `signIn` must run before every test: it starts the server, creates the two users
 * and points LitePal at the signed-in user's database. `closeThreads` runs after each test and
 * dismisses every comment thread recorded in `threads`. The private helpers wrap the feed
 * endpoints, and `row` and `find` reach into laid-out lists and nested fragment managers.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.befriend
import com.evnovik.im.call
import com.evnovik.im.confirmDialog
import com.evnovik.im.newUser
import com.evnovik.im.nextIntent
import com.evnovik.im.open
import com.evnovik.im.row
import com.evnovik.im.rows
import com.evnovik.im.texts
import com.evnovik.im.upload
import com.evnovik.im.waitFor
import com.evnovik.im.adapter.trends.TrendsAdapter
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.model.MyMemberBean
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.fragment.trends.TrendsMoreActionFragment
import com.evnovik.im.fragment.trends.TrendsReplyFragment
import com.evnovik.im.fragment.trends.TrendsReplyInputFragment
import com.evnovik.im.views.ninegridimage.NiceImageView
import com.lzy.okgo.OkGo
import com.evnovik.im.views.MyJzvdStd
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.vanniktech.emoji.EmojiEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

/** Trends: posting, browsing, liking, notices and the owner's actions, driven as a user does. */
@RunWith(AppTestRunner::class)
class TrendsTest {
    private lateinit var server: StubServer
    /**
     * The signed-in user, whose screens are driven and whose personal info the app reads.
     */
    private lateinit var me: UserInfo
    /**
     * The second account, used for comments, friendship and checks of what others can see.
     */
    private lateinit var other: UserInfo

    @Before
    fun signIn() {
        // Started anew in each test, so trends and comments from one test never reach the next
        // through the server.
        server = StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        AppContextWrapper.init(app)
        other = newUser("558")
        me = newUser("559")
        // Only `me` is stored as the personal info; `other` exists just on the server and acts
        // through direct `call`s.
        AppSharePre.setPersonalInfo(me)
        LitePal.initialize(app)
        // Switches LitePal to a database named after `me.id`, so local saves such as
        // `DataHelper.saveFriendsData` go to the signed-in user's own store.
        LitePal.use(LitePalDB.fromDefault(me.id))
    }

    /**
     * Builds the JSON body by pasting the values in as they are, so `content` must hold no quotes
     * or backslashes. `photos` must already be quoted and comma-joined, for example `"a","b"`
     * becomes `["a","b"]`. Returns the new trend's id from `data.id`.
     */
    private fun post(who: UserInfo, content: String, privacyType: Int = 0, photos: String = ""): String =
        call(who, "POST", "/feed/info", """{"content":"$content","fileUrl":[$photos],"privacyType":$privacyType,"sender":${who.id},"userSet":[],"fileType":0}""")
            .getJSONObject("data").getString("id")

    /**
     * Returns the first page, at most 15 rows, of `who`'s trends as the server shows them to
     * `viewer`. The visibility tests compare the row counts seen by `me` and by `other`.
     */
    private fun trendsOf(who: UserInfo, viewer: UserInfo) =
        call(viewer, "GET", "/feed/info?userId=${who.id}&pageNo=1&pageSize=15").getJSONObject("data").getJSONArray("rows")

    /**
     * This member extension takes precedence over the imported `row` for Activity receivers. It
     * measures and lays out the `rv` list at 1080x1920 so that the holder at `index` exists even
     * without a real layout pass. The `!!` fails the test when no holder is bound at that
     * position.
     */
    private fun Activity.row(index: Int): View {
        val list = findViewById<RecyclerView>(R.id.rv)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    @Test
    fun postedTrendReachesTheServerWithItsVisibility() {
        val screen = open(PostTrendsActivity::class.java)
        screen.findViewById<EmojiEditText>(R.id.trendsInput).setText("Sunny day at the lake")
        screen.findViewById<TextView>(R.id.tvRightButton).performClick()
        // The screen finishing is the only sign the test waits on that the post request has
        // completed.
        waitFor("the trend to be posted") { screen.isFinishing }
        val mine = trendsOf(me, me)
        assertEquals(1, mine.size)
        assertEquals("Sunny day at the lake", mine.getJSONObject(0).getString("content"))
        // `other` is no friend of `me`, so a nonzero count shows that no privacy restriction was
        // applied.
        assertEquals("posted for everyone by default", 1, trendsOf(me, other).size)
    }

    @Test
    fun aTrendWithTwoAlbumPicturesAndATextAppearsForAFriend() {
        // Makes `other` a friend, so the trend would reach them even under a friends-only setting.
        befriend(me, other)
        val app = RuntimeEnvironment.getApplication()
        // Granted in advance, so tapping the album goes straight to the picker and not to a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Registers the `AlbumProvider` from `ProfileSettingsTest` under the media store
        // authority, so the inserts below and the screen's picker both reach it.
        Robolectric.buildContentProvider(ProfileSettingsTest.AlbumProvider::class.java).create(MediaStore.AUTHORITY)
        // Inserts two images under DCIM/Camera and writes each file's name as its bytes, so each
        // picture has content to upload.
        val album = listOf("lake.jpg", "hill.jpg").map { name ->
            app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera"); put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            })!!.also { uri -> app.contentResolver.openOutputStream(uri)!!.use { it.write(name.toByteArray()) } }
        }
        val screen = open(PostTrendsActivity::class.java)
        screen.findViewById<View>(R.id.iv_photo_album).performClick()
        // Both URIs go into one ClipData, which is the shape a multi-select album result has.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, album[0]).apply { addItem(ClipData.Item(album[1])) } }
        // The intent that the album tap started for result. It is checked first and then answered
        // with `picked`.
        val asked = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals("the album is the media store's", MediaStore.AUTHORITY, asked.data?.authority)
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, picked)
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.rv_photo).also { it.rows() }.adapter!!.itemCount)
        screen.findViewById<EmojiEditText>(R.id.trendsInput).setText("Two views")
        screen.findViewById<TextView>(R.id.tvRightButton).performClick()
        waitFor("the trend to be posted") { screen.isFinishing }
        val seen = trendsOf(me, other).getJSONObject(0)
        assertEquals("Two views", seen.getString("content"))
        // The server returns `fileUrl` as one comma-separated string, so two pictures split into 2
        // parts.
        assertEquals(2, seen.getString("fileUrl").split(",").size)
    }

    @Test
    fun aPhotoTakenAfterARecordedVideoReplacesIt() {
        val app = RuntimeEnvironment.getApplication()
        // Adds RECORD_AUDIO to the grants, since the camera flow here records video as well as
        // taking photos.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val video = File(app.cacheDir, "lake.mp4").apply { writeText("lake video") }
        val photo = File(app.cacheDir, "lake.jpg").apply { writeText("lake photo") }
        // Registers a 3000 ms duration for the video's path, so a MediaPlayer opened on it has a
        // length to report.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val screen = open(PostTrendsActivity::class.java)
        // The video is taken first and the photo second, each through the camera button and
        // returned as a one-file list in the `list` extra.
        for (taken in listOf(video, photo)) {
            screen.findViewById<View>(R.id.iv_photo).performClick()
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("list", arrayListOf(taken)))
        }
        screen.findViewById<TextView>(R.id.tvRightButton).performClick()
        waitFor("the trend to be posted") { screen.isFinishing }
        val seen = trendsOf(me, me).getJSONObject(0)
        // With 1 URL and fileType 0, only the photo survived and the trend is posted as pictures.
        assertEquals("posted as pictures", 0, seen.getIntValue("fileType"))
        assertEquals(1, seen.getString("fileUrl").split(",").size)
    }

    @Test
    fun tappingTheChosenShareRowAgainKeepsItsPeople() {
        // Saves Ann as a local friend in `me`'s LitePal database, so the share screen has her to
        // list.
        DataHelper.saveFriendsData(FriendInfo().apply { friend_id = other.id; roomId = "room-ann"; showname = "Ann" })
        val ann = MyMemberBean().apply { userId = other.id; name = "Ann" }
        // Opens with permissionType 3 and Ann already chosen in `selectFriendList`, as when the
        // screen is reopened on an earlier choice.
        val screen = open(TrendsShareToActivity::class.java, Intent().putExtra("permissionType", 3)
            .putExtra("selectGroupList", arrayListOf<MyMemberBean>()).putExtra("selectFriendList", arrayListOf(ann)))
        // Row 3 is the already-chosen share row; tapping it again must not clear Ann.
        screen.row(3).performClick()
        screen.findViewById<TextView>(R.id.tvRightButton).performClick()
        assertTrue("the choice is taken", screen.isFinishing)
        val people = shadowOf(screen).resultIntent.getSerializableExtra("lastList") as List<FriendInfo>
        // The returned `lastList` still holds exactly the one friend passed in.
        assertEquals(listOf(other.id), people.map { it.friend_id })
    }

    @Test
    fun aVideoTrendPlaysInItsPreview() {
        // A 64-byte upload is enough; only the stored path is compared below.
        val video = upload(me, "walk.mp4", ByteArray(64))
        // Posted directly with fileType 1, so the trend is a video and not pictures.
        call(me, "POST", "/feed/info", """{"content":"walk","fileUrl":["$video"],"privacyType":0,"sender":${me.id},"userSet":[],"fileType":1}""")
        val screen = open(MyTrendsActivity::class.java)
        waitFor("the trend to load") { screen.findViewById<RecyclerView>(R.id.rv).adapter?.itemCount == 1 }
        // Tapping the player's thumbnail starts the preview, whose intent `nextIntent` returns for
        // opening.
        screen.row(0).findViewById<MyJzvdStd>(R.id.videoPlayer).thumbImageView.performClick()
        val player = open(PreviewTrendsImageActivity::class.java, screen.nextIntent()).findViewById<MyJzvdStd>(R.id.videoPlayer)
        // The preview plays the full URL built from the uploaded path, not the bare path.
        assertEquals(UpDownloadInterface.getImageUrl(video), player.jzDataSource?.currentUrl)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun myTrendsListsOnlyOwnPosts() {
        post(me, "first")
        post(me, "second")
        // This trend belongs to `other` and must be left out, which is why exactly 2 rows are
        // awaited.
        post(other, "not mine")
        val screen = open(MyTrendsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rv)
        waitFor("my trends to load") { list.adapter?.itemCount == 2 }
        waitFor("the list to take its page") { list.height > screen.findViewById<View>(R.id.frame_layout).height / 2 } // not shared with the refresh layout
        // The name shown in row 0 must match the server's `userName`, or "" when the server has
        // none.
        val name = trendsOf(me, me).getJSONObject(0).getString("userName") ?: ""
        assertEquals(name, screen.row(0).findViewById<TextView>(R.id.tv_name).text.toString())
        // Waits for the menu item to carry the post title before tapping it.
        waitFor("the post item shows its title") { screen.findViewById<TextView>(R.id.menu_item_public)?.text?.toString() == screen.getString(R.string.post) }
        screen.findViewById<View>(R.id.menu_item_public).performClick()
        val posting = open(PostTrendsActivity::class.java, screen.nextIntent())
        posting.findViewById<EmojiEditText>(R.id.trendsInput).setText("third")
        posting.findViewById<TextView>(R.id.tvRightButton).performClick()
        waitFor("the trend to be posted") { posting.isFinishing }
        // Passes only when the adapter's first item is the new trend and its row sits at the top
        // and is fully visible, i.e. its visible rect is as tall as the row.
        waitFor("the new trend fully on screen at the top of the list") {
            (list.adapter as TrendsAdapter).data[0].content == "third" && list.findViewHolderForAdapterPosition(0)?.itemView?.let { row ->
                row.top == 0 && Rect().let { row.getGlobalVisibleRect(it) && it.height() == row.height }
            } == true
        }
    }

    @Test
    fun aRefreshedRowOfFourPicturesShowsNoMoreCount() { // NineGridView kept the "+2" of the six-picture trend it showed before
        // A quoted JSON string, repeated 6 and later 4 times inside the `fileUrl` array.
        val photo = "\"${upload(me, "lake.jpg", ByteArray(64))}\""
        post(me, "six pictures", photos = List(6) { photo }.joinToString(","))
        val screen = open(MyTrendsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.rv)
        waitFor("the trend to load") { list.adapter?.itemCount == 1 }
        // Reads `moreNum` of the fourth grid cell. With six pictures and four cells showing, 6 - 4
        // = 2.
        val more = { (screen.row(0).findViewById<ViewGroup>(R.id.ninegridview).getChildAt(3) as NiceImageView).moreNum }
        assertEquals(2, more())
        post(me, "four pictures", photos = List(4) { photo }.joinToString(","))
        // Triggers a pull refresh, which rebinds row 0 to the newer four-picture trend.
        screen.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        // Newest first: the four-picture trend is now in row 0, where the six-picture one was.
        waitFor("the new trend at the top") { (list.adapter as TrendsAdapter).data.map { it.content } == listOf("four pictures", "six pictures") }
        // Four pictures fill four cells and leave nothing over, so the count must go back to 0.
        assertEquals(0, more())
    }

    @Test
    fun likeFromTheListIsCountedOnceAndTakenBack() {
        val id = post(me, "like me")
        val screen = open(MyTrendsActivity::class.java)
        waitFor("the trend to load") { screen.findViewById<RecyclerView>(R.id.rv).adapter?.itemCount == 1 }
        val favor = { screen.row(0).findViewById<TextView>(R.id.tv_favor) }
        // Only the visible texts beside the like count are read, in order: the comment word, its
        // count, the like word, its count, all starting at 0.
        assertEquals("each count beside its word", listOf(screen.getString(R.string.comment), "0", screen.getString(R.string.like), "0"),
            (favor().parent as View).texts().filter { it.visibility == View.VISIBLE }.map { it.text.toString() })
        favor().performClick()
        waitFor("the like to be counted") { favor().text.toString() == "1" }
        // The server's `likeNum` is checked after each tap, so a like counted twice or never taken
        // back both fail.
        assertEquals(1, call(me, "GET", "/feed/info/detail?userId=${me.id}&id=$id").getJSONObject("data").getIntValue("likeNum"))
        favor().performClick()
        waitFor("the like to be taken back") { favor().text.toString() == "0" }
        assertEquals(0, call(me, "GET", "/feed/info/detail?userId=${me.id}&id=$id").getJSONObject("data").getIntValue("likeNum"))
    }

    @Test
    fun leavingMyTrendsWhileTheyRefreshKeepsTheAppRunning() { // TrendsTimeLineFragment's answer after the view is gone
        post(me, "still here")
        // Built through a controller, so the test can step the lifecycle itself below.
        val screen = Robolectric.buildActivity(MyTrendsActivity::class.java).setup()
        waitFor("the trend to load") { screen.get().findViewById<RecyclerView>(R.id.rv).adapter?.itemCount == 1 }
        screen.get().findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh()
        shadowOf(Looper.getMainLooper()).runOneTask() // the pull asks the server again
        screen.pause().stop().destroy() // and the user leaves before the answer
        // Waits until OkGo's OkHttp dispatcher has no running calls, i.e. the answer arrived after
        // the activity was destroyed.
        waitFor("the answer to come back") { OkGo.getInstance().okHttpClient.dispatcher().runningCallsCount() == 0 }
        // Opening and loading again shows the late answer did not end the process.
        val again = open(MyTrendsActivity::class.java)
        waitFor("my trends to open again") { again.findViewById<RecyclerView>(R.id.rv).adapter?.itemCount == 1 }
    }

    /**
     * Searches this manager's fragments first, then each fragment's child manager, depth first.
     * Returns the first fragment of `type`, or null when none is found, so sheets nested in child
     * managers are reached as well.
     */
    private fun <T : Fragment> FragmentManager.find(type: Class<T>): T? =
        fragments.filterIsInstance(type).firstOrNull() ?: fragments.firstNotNullOfOrNull { it.childFragmentManager.find(type) }

    /** My trends with my one trend loaded, and that trend's comment thread opened from its comment count. */
    private fun openMyTrendThread(): Pair<FragmentActivity, TrendsReplyFragment> {
        // Cast so that `supportFragmentManager` can be searched for the thread.
        val screen = open(MyTrendsActivity::class.java) as FragmentActivity
        waitFor("the trend to load") { screen.findViewById<RecyclerView>(R.id.rv).adapter?.itemCount == 1 }
        // Tapping the comment count opens the thread.
        screen.row(0).findViewById<View>(R.id.tv_reply).performClick()
        // Assigned inside the wait below once the fragment is found; reading it before then would
        // throw.
        lateinit var thread: TrendsReplyFragment
        // Waits until the view exists, not merely until the fragment is added, so `requireView`
        // works afterwards.
        waitFor("the comment thread") { screen.supportFragmentManager.find(TrendsReplyFragment::class.java)?.also { thread = it }?.view != null }
        // Recorded so `closeThreads` dismisses it after the test.
        threads += thread
        return screen to thread
    }

    /**
     * A new list for each test instance, filled by `openMyTrendThread` and the notice test.
     */
    private val threads = mutableListOf<TrendsReplyFragment>()

    /** A thread left open would take the next test's comment events (EventBus outlives a test) and add to their shared rows. */
    @After
    fun closeThreads() {
        // Allows state loss, so a dismissal still goes through if the host already saved its
        // state.
        threads.forEach { it.dismissAllowingStateLoss() }
        // Runs the pending dismiss transactions now, before the next test begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp-xhdpi")
    fun commentFromTheListIsSavedAndCounted() {
        val id = post(me, "comment on me")
        // Two comments from `other` make the count start at 2.
        listOf("Nice!", "Lovely").forEach { call(other, "POST", "/feed/info/comment", """{"content":"$it","fid":"$id","receiver":"${me.id}","sender":"${other.id}"}""") }
        val (screen, thread) = openMyTrendThread()
        thread.requireView().findViewById<View>(R.id.layout_input).performClick()
        lateinit var input: TrendsReplyInputFragment
        waitFor("the comment input") { thread.childFragmentManager.find(TrendsReplyInputFragment::class.java)?.also { input = it }?.view != null }
        assertEquals("", input.requireView().findViewById<EmojiEditText>(R.id.chatInput).text.toString()) // the box starts empty
        val emoji = input.requireView().findViewById<View>(R.id.chatEmoji)
        // The emoji toggle's container shows the emoji word and nothing else.
        assertEquals(listOf(screen.getString(R.string.emoji)), (emoji.parent as View).texts().map { it.text.toString() })
        assertFalse("the emoji panel waits for its toggle", input.requireView().findViewById<View>(R.id.evMenu).isShown)
        emoji.performClick()
        assertTrue(input.requireView().findViewById<View>(R.id.evMenu).isShown)
        input.requireView().findViewById<EmojiEditText>(R.id.chatInput).setText("Looks great")
        input.requireView().findViewById<View>(R.id.iv_send).performClick()
        // 2 seeded comments plus mine make 3.
        waitFor("the comment to be counted") { screen.row(0).findViewById<TextView>(R.id.tv_reply).text.toString() == "3" }
        // The server lists the newest comment first.
        val comments = call(me, "GET", "/feed/info/comment?fid=$id&pageNo=1&pageSize=5").getJSONObject("data").getJSONArray("rows")
        assertEquals("Looks great", comments.getJSONObject(0).getString("content"))
        assertEquals(3, thread.totalNum)
        val list = thread.requireView().findViewById<RecyclerView>(R.id.rv_reply)
        list.findViewById<View>(R.id.tv_reply).performClick() // a reply to the first comment
        // Waits for the input to be shown again, since an input found by `find` may already exist
        // from the first comment.
        waitFor("the reply input") { thread.childFragmentManager.find(TrendsReplyInputFragment::class.java)?.also { input = it }?.view?.isShown == true }
        input.requireView().findViewById<EmojiEditText>(R.id.chatInput).setText("Thanks")
        input.requireView().findViewById<View>(R.id.iv_send).performClick()
        // The reply adds one more: 3 + 1 = 4.
        waitFor("the reply to be counted") { screen.row(0).findViewById<TextView>(R.id.tv_reply).text.toString() == "4" }
        val ys = listOf("Looks great", "Thanks", "Lovely", "Nice!").map { word -> // every row laid out on this tall screen
            list.texts().filter { it.isShown && it.text.toString() == word }.also { assertEquals("$word listed once", 1, it.size) }.single().let { IntArray(2).apply(it::getLocationOnScreen)[1] }
        }
        // Given newest first (Looks great, its reply Thanks, then Lovely and Nice!), the positions
        // must already be in ascending order.
        assertEquals("the reply under its comment", ys.sorted(), ys)
        val reloaded = open(MyTrendsActivity::class.java)
        waitFor("my trends to reload") { reloaded.findViewById<RecyclerView>(R.id.rv).adapter?.itemCount == 1 }
        // A new activity reads the count from the server, so 4 shows the count was stored and not
        // only shown.
        assertEquals("the count after a reload", "4", reloaded.row(0).findViewById<TextView>(R.id.tv_reply).text.toString())
        list.row("Looks great")!!.performLongClick() // the replied comment goes with its reply
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // The long-press menu's second item was chosen; deletion happens only after the confirm.
        confirmDialog()
        // Deleting "Looks great" also drops its reply "Thanks": 4 - 2 = 2.
        waitFor("the comment to go") { thread.totalNum == 2 }
        assertEquals("the count as on the server", "2", screen.row(0).findViewById<TextView>(R.id.tv_reply).text.toString())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aCommentAndItsReplyReadOnAnOpaqueSheet() {
        val id = post(me, "what a view")
        // The comment's id is needed to attach the reply below.
        val cid = call(other, "POST", "/feed/info/comment", """{"content":"Nice!","fid":"$id","receiver":"${me.id}","sender":"${other.id}"}""")
            .getJSONObject("data").getString("id")
        call(me, "POST", "/feed/info/comment/reply", """{"content":"Thanks","fid":"$id","cid":"$cid","receiver":"${other.id}","sender":"${me.id}","replied":"${me.id}"}""")
        val (_, thread) = openMyTrendThread()
        val comments = thread.requireView().findViewById<RecyclerView>(R.id.rv_reply)
        // True when some TextView with `text` is fully visible, its visible rect as tall as the
        // view.
        val onScreen = { text: String -> comments.texts().any { v -> v.text.toString() == text && Rect().let { v.getGlobalVisibleRect(it) && it.height() == v.height } } }
        waitFor("the comment on screen", 30) { onScreen("Nice!") }
        // Walks from the comment list up through its parents; one of them must have a background
        // whose Drawable opacity is OPAQUE.
        assertTrue("the sheet is opaque", generateSequence<View>(comments) { it.parent as? View }.any { it.background?.opacity == PixelFormat.OPAQUE })
        // Expands the first comment's replies so that "Thanks" is laid out.
        comments.findViewById<View>(R.id.cl_read_reply).performClick()
        waitFor("the reply on screen", 30) { onScreen("Thanks") }
    }

    @Test
    fun commentNoticeOpensTheCommentThread() {
        val id = post(me, "what do you think")
        call(other, "POST", "/feed/info/comment", """{"content":"Nice!","fid":"$id","receiver":"${me.id}","sender":"${other.id}"}""")
        val screen = open(TrendsNoticeActivity::class.java) as FragmentActivity
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The single comment from `other` produces exactly one notice.
        waitFor("the notice to load") { list.adapter?.itemCount == 1 }
        list.measure(0, 0)
        // Laid out by hand as `row` does, so position 0 has a view holder to tap.
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the comment thread to open") {
            // The thread is found by the tag it is added under, its class's simple name.
            screen.supportFragmentManager.findFragmentByTag(TrendsReplyFragment::class.java.simpleName) != null
        }
        // Recorded so `closeThreads` dismisses it.
        val thread = (screen.supportFragmentManager.findFragmentByTag(TrendsReplyFragment::class.java.simpleName) as TrendsReplyFragment).also { threads += it }
        // The thread opened is the one for the commented trend.
        assertEquals(id, thread.fid)
        waitFor("the thread to load its comment") { thread.totalNum == 1 } // before the thread is closed
    }

    @Test
    fun makingATrendPrivateHidesItFromOthers() {
        val id = post(me, "just for me later")
        val screen = open(MyTrendsActivity::class.java) as FragmentActivity
        waitFor("the trend to load") { screen.findViewById<RecyclerView>(R.id.rv).adapter?.itemCount == 1 }
        // The row's `tv_private` opens the action sheet; the sheet's own `tv_private` below
        // performs the action.
        screen.row(0).findViewById<View>(R.id.tv_private).performClick()
        lateinit var sheet: TrendsMoreActionFragment
        waitFor("the action sheet") {
            screen.supportFragmentManager.find(TrendsMoreActionFragment::class.java)?.also { sheet = it }?.view != null
        }
        sheet.requireView().findViewById<View>(R.id.tv_private).performClick()
        // Either the sheet has been removed or its dialog is no longer showing.
        waitFor("the trend to become private") { !sheet.isAdded || sheet.dialog?.isShowing == false }
        // The server's `visible` flag is false once the trend is private.
        assertFalse(call(me, "GET", "/feed/info/detail?userId=${me.id}&id=$id").getJSONObject("data").getBooleanValue("visible"))
        assertTrue("others no longer see it", trendsOf(me, other).isEmpty())
    }

    @Test
    fun deletingMyCommentDropsItOnTheServer() {
        val id = post(me, "say something")
        // `me` comments on the trend, so the comment can be deleted from my side.
        val cid = call(me, "POST", "/feed/info/comment", """{"content":"Oops","fid":"$id","receiver":"${me.id}","sender":"${me.id}"}""").getJSONObject("data").getString("id")
        call(other, "POST", "/feed/info/comment/reply", """{"content":"Why?","fid":"$id","cid":"$cid"}""") // its reply goes with it
        call(me, "POST", "/feed/info/comment/reply", """{"content":"Typo","fid":"$id","cid":"$cid"}""") // deleted first
        val (screen, thread) = openMyTrendThread()
        val comments = thread.requireView().findViewById<RecyclerView>(R.id.rv_reply)
        waitFor("the comment to load") { comments.row("Oops") != null }
        // Expands the comment's replies so "Typo" is bound to a row.
        comments.findViewById<View>(R.id.cl_read_reply).performClick()
        waitFor("its replies") { comments.row("Typo") != null }
        // Long-press, choose the second menu item, then confirm: the same deletion path is used
        // for the comment below.
        comments.row("Typo")!!.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        confirmDialog()
        waitFor("my reply to go") { comments.row("Typo") == null }
        comments.row("Oops")!!.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        confirmDialog()
        // Deleting "Oops" also removes its remaining reply "Why?", so the thread's total falls to
        // 0.
        waitFor("the comment to go") { thread.totalNum == 0 }
        assertTrue(call(me, "GET", "/feed/info/comment?fid=$id&pageNo=1&pageSize=5").getJSONObject("data").getJSONArray("rows").isEmpty())
        // The list row behind the thread shows the new count of 0 as well.
        assertEquals("0", screen.row(0).findViewById<TextView>(R.id.tv_reply).text.toString())
    }

    /**
     * The first page, at most 15, of the notices addressed to `me`.
     */
    private fun notices() = call(me, "GET", "/feed/info/notification?pageNo=1&pageSize=15").getJSONObject("data").getJSONArray("rows")

    @Test
    fun noticesAreDeletedOneByOneOrAllAtOnce() {
        val id = post(me, "tell me")
        // Three comments from `other`, Hi 0, Hi 1 and Hi 2, each give one notice.
        repeat(3) { call(other, "POST", "/feed/info/comment", """{"content":"Hi $it","fid":"$id"}""") }
        val screen = open(TrendsNoticeActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the notices to load") { list.adapter?.itemCount == 3 }
        // Newest first, so row 0 is "Hi 2". The menu's first item deletes it with no confirm
        // dialog.
        list.rows()[0].performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitFor("the notice to go") { list.adapter?.itemCount == 2 }
        // The server keeps the other two, still newest first.
        assertEquals(listOf("Hi 1", "Hi 0"), notices().map { (it as com.alibaba.fastjson.JSONObject).getString("content") })

        // Waits for the clear item to appear in the toolbar menu.
        waitFor("the clear button") { screen.getTbNavigation()?.menu?.findItem(R.id.menu_clear) != null }
        // Tapping the item's action view asks for a confirm before everything is cleared.
        screen.getTbNavigation()!!.menu.findItem(R.id.menu_clear).actionView!!.performClick()
        confirmDialog()
        waitFor("the notices to be cleared") { list.adapter?.itemCount == 0 }
        assertTrue(notices().isEmpty())
    }

    @Test
    fun deletingMyTrendFromItsActionsRemovesItEverywhere() {
        // One uploaded picture, so the trend has a grid cell that opens the preview.
        post(me, "delete me", photos = "\"${upload(me, "lake.jpg", ByteArray(64))}\"")
        val screen = open(MyTrendsActivity::class.java) as FragmentActivity
        val list = screen.findViewById<RecyclerView>(R.id.rv)
        waitFor("the trend to load") { list.adapter?.itemCount == 1 }
        // Tapping the first picture opens the preview, whose intent is then used to open it.
        screen.row(0).findViewById<ViewGroup>(R.id.ninegridview).getChildAt(0).performClick()
        val preview = open(PreviewTrendsImageActivity::class.java, screen.nextIntent()) as FragmentActivity
        // The action sheet is opened from the preview here, not from the list row.
        preview.findViewById<View>(R.id.iv_more).performClick()
        lateinit var sheet: TrendsMoreActionFragment
        waitFor("the action sheet") { preview.supportFragmentManager.find(TrendsMoreActionFragment::class.java)?.also { sheet = it }?.view != null }
        sheet.requireView().findViewById<View>(R.id.tv_delete).performClick()
        confirmDialog()
        waitFor("the preview to close") { preview.isFinishing }
        assertTrue("gone on the server", trendsOf(me, me).isEmpty())
        // `list` belongs to the My Trends screen still open underneath, which dropped the trend as
        // well.
        assertEquals("gone from my trends", 0, list.adapter!!.itemCount)
    }
}
