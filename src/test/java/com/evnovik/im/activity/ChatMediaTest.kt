package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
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
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.newUser
import com.evnovik.im.open
import com.evnovik.im.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.util.UUID

/** Chat media and files (job 51): a file the friend sent is opened from the chat, downloaded and handed to another app. */
@RunWith(AppTestRunner::class)
class ChatMediaTest {
    private lateinit var a: UserInfo
    private lateinit var b: UserInfo
    private lateinit var friendB: FriendInfo

    @Before
    fun twoFriends() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        a = newUser("562")
        b = newUser("562")
        befriend(a, b)
        signInApp(a)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        friendB = DataHelper.saveFriendsFromNet(ChatInterface.getFriendListSynchronize()!!).first { it.friend_id == b.id }
        startSocket()
    }

    @After
    fun closeSocket() = SocketHelper.stop()

    /** B sends A a message of [type] with [fields] over B's own IM socket, as B's device would. */
    private fun fromB(type: String, fields: String) =
        sendAs(b, """{"receiver":"${a.id}","roomId":"${friendB.roomId}","type":"$type",$fields,"backId":"${UUID.randomUUID()}"}""")

    private fun fileFromB(name: String, sourceId: String, size: Int) =
            fromB("file", """"content":"[file]","sourceId":"$sourceId","fileName":"$name","fileSize":"$size"""")

    /** The first row of [list] that [found] picks, once the list shows it. */
    private fun row(list: RecyclerView, what: String, found: (View) -> Boolean): View {
        var row: View? = null
        waitFor(what) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull(found)
            row != null
        }
        return row!!
    }

    /** Taps the bubble of the file [name] in the chat; answers the file screen it opens. */
    private fun ChatActivity.tapFile(name: String): FileOpenActivity {
        row(findViewById(R.id.chatRecyclerView), "the bubble of $name") { it.findViewById<TextView>(R.id.tvChatFileName)?.text?.toString() == name }
                .findViewById<View>(com.rendara.bluebean.R.id.constraintLayout).performClick()
        return open(FileOpenActivity::class.java, shadowOf(this).nextStartedActivity)
    }

    /** Waits until [screen] hands a file to another app; answers the intent. */
    private fun handedOn(screen: Activity): Intent {
        var view: Intent? = null
        waitFor("the file handed on") { view = shadowOf(screen).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        return view!!
    }

    @Test
    fun aReceivedFileIsDownloadedAndHandedToAnotherApp() {
        val bytes = "minutes of the meeting".toByteArray()
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        fileFromB("minutes.txt", upload(b, "minutes.txt", bytes), bytes.size)
        val screen = chat.tapFile("minutes.txt")
        screen.findViewById<View>(R.id.btStatus).performClick() // files are not fetched by themselves unless set so
        val view = handedOn(screen)
        assertEquals("text/plain", view.type)
        val got = DataSupport.where("type=? and sender=?", "file", b.id).findFirst(ChatMessage::class.java)
        assertEquals(File(got.local_path).name, view.data!!.lastPathSegment)
        assertArrayEquals(bytes, File(got.local_path).readBytes())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aFileUnderTheFriendsChatFilesIsFetchedByItselfWhenSetSo() {
        DownloadSettingHelper.getDownloadSettingRecord().apply { fileDownloadState = DownloadStatus.wifiAndCellular.type; save() }
        val bytes = ByteArray(5000) { (it % 97).toByte() }
        fileFromB("scan.pdf", upload(b, "scan.pdf", bytes), bytes.size)
        waitFor("the file kept") { DataSupport.where("type=?", "file").count(ChatMessage::class.java) == 1 }
        val info = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        info.findViewById<View>(R.id.friend_info_ll_file).performClick()
        val files = open(ChatFileActivity::class.java, shadowOf(info).nextStartedActivity)
        files.findViewById<ViewPager>(R.id.vpPager).currentItem = 1
        val page = files.supportFragmentManager.fragments.first { it is FileFragment }.requireView()
        val name = row(page.findViewById(R.id.rv_recyclerview), "scan.pdf in the chat files") { r -> r.texts().any { it.text.toString() == "scan.pdf" } }
                .texts().first { it.text.toString() == "scan.pdf" }
        generateSequence<View>(name) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick() // a tap on the file's name
        val screen = open(FileOpenActivity::class.java, shadowOf(files).nextStartedActivity)
        assertEquals("application/pdf", handedOn(screen).type)
        assertArrayEquals(bytes, File(DataSupport.where("type=?", "file").findFirst(ChatMessage::class.java).local_path).readBytes())
    }

    @Test
    fun aPictureTappedInTheChatOpensInThePreviewAtFullSize() {
        val picture = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        fromB("image", """"content":"[image]","sourceId":"${upload(b, "beach.jpg", picture)}","fileName":"beach.jpg",""" +
                """"fileSize":"${picture.size}","measureInfo":"{\"width\":40,\"height\":30}"""")
        row(chat.findViewById(R.id.chatRecyclerView), "the picture") { it.findViewById<View>(R.id.thumbnailView) != null }
                .findViewById<View>(R.id.thumbnailView).performClick()
        val preview = open(PreviewActivity::class.java, shadowOf(chat).nextStartedActivity)
        waitFor("the preview") { preview.findViewById<TextView>(R.id.tvIndicator).text.toString() == "1/1" }
        val page = preview.findViewById<ViewPager>(R.id.viewPager)
        waitFor("the picture to fill its page") { page.height > 0 && preview.findViewById<View>(R.id.ivPhotoView).height == page.height }
        waitFor("the full picture") {
            DataSupport.where("type=?", "image").findFirst(ChatMessage::class.java).image_path?.let { File(it).exists() && File(it).readBytes().contentEquals(picture) } == true
        }
    }

    @Test
    fun aFileTheServerNoLongerHoldsFailsAndCanBeRetried() {
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))
        fileFromB("gone.txt", "987654321", 4)
        val screen = chat.tapFile("gone.txt")
        val button = screen.findViewById<TextView>(R.id.btStatus)
        button.performClick()
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.download_failed) }
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(2, DataSupport.where("type=? and sender=?", "file", b.id).findFirst(ChatMessage::class.java).downloadState)
    }
}
