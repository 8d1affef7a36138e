/*
 * Drives the contacts, search and friend-request screens for the signed-in user, me, while other
 * users act through direct HTTP calls to the stub server. Setup starts the server, creates ann and
 * me, and signs only me in on the device. Each test puts state on the server with call, opens a
 * screen, taps what the user taps, and checks the next started intent, the local LitePal rows, or
 * the server's own answers through friendsOf and requestsTo. A screen that a tap starts is built
 * with open from the intent that nextIntent returns.
 */
package com.evnovik.im.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.signInApp
import com.evnovik.im.nextIntent
import com.evnovik.im.row
import com.evnovik.im.rows
import com.evnovik.im.call
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.newUser
import com.evnovik.im.open
import com.evnovik.im.tabBadged
import com.evnovik.im.texts
import com.evnovik.im.toolbarItem
import com.evnovik.im.fragment.ContactsFragment
import com.evnovik.im.fragment.MessageFragment
import com.evnovik.im.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Contacts and friends, driven as the app's user does, with the other users acting over HTTP. */
@RunWith(AppTestRunner::class)
class ContactsTest {
    private lateinit var me: UserInfo
    private lateinit var ann: UserInfo

    @Before
    fun signIn() {
        StubServer.start()
        ann = newUser("571")
        // Only me is signed in on the device; ann and later users act only through call.
        me = newUser("572")
        signInApp(me)
    }

    /**
     * Asks the server, not the app, whose friends who has, and returns their friend_id values.
     */
    private fun friendsOf(who: UserInfo) =
        call(who, "GET", "/friend_netty/friends").getJSONArray("data").map { (it as JSONObject).getString("friend_id") }

    /**
     * The first page, at most 15 rows, of the friend requests the server holds for who.
     */
    private fun requestsTo(who: UserInfo) =
        call(who, "GET", "/friend_netty/searchRequest?pageNo=1&pageSize=15").getJSONObject("data").getJSONArray("rows")

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun contactsTabListsServerFriendsAndBadgesNewRequests() {
        call(ann, "PUT", "/user_netty/privacy-setting", """{"type":1,"switchFlag":false}""")
        // me asks to add ann before the app opens, so the contacts list is built from what the
        // server then answers.
        call(me, "POST", "/friend_netty/addFriend", """{"receiver":"${ann.id}","source":0}""")
        val bob = newUser("573")
        // bob's request to me, with a remark, leaves me with a pending request to badge.
        call(bob, "POST", "/friend_netty/addFriend", """{"receiver":"${me.id}","source":0,"remark":"hi"}""")
        val index = open(IndexActivity::class.java)
        // Bottom tab index 2 is the Contacts tab, which badges the pending request.
        waitFor("the Contacts tab's request badge") { index.tabBadged(2) }
        for ((tab, type) in listOf(R.id.navigation_message to MessageFragment::class.java, R.id.navigation_contact to ContactsFragment::class.java)) {
            // Selecting the bottom item switches tabs, as a tap on it does.
            index.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = tab
            var bar: View? = null
            // A fragment that is attached but hidden does not count; the shown view is kept in
            // bar.
            waitFor("the tab") { index.supportFragmentManager.fragments.firstOrNull { type.isInstance(it) }?.view?.takeIf { it.isShown }?.also { bar = it } != null }
            val title = bar!!.findViewById<Toolbar>(R.id.toolbar).findViewById<TextView>(R.id.tvTitle)
            bar!!.toolbarItem(R.id.menu_item_search).performClick()
            // The search item on either tab starts SearchActivity.
            assertEquals(SearchActivity::class.java.name, index.nextIntent().component!!.className)
            assertTrue(title.isShown) // the tab keeps its title after a search
        }
        waitFor("the contacts tab") { index.findViewById<View>(R.id.indexLayout) != null }
        val list = index.findViewById<IndexableLayout>(R.id.indexLayout).recyclerView
        // Waits for ann's row in the index layout's list, then taps it to open her chat.
        waitFor("ann in the contacts") { list.row(ann.name) != null }
        list.row(ann.name)!!.performClick()
        assertEquals(ChatActivity::class.java.name, index.nextIntent().component!!.className)
        // bob's pending request shows as a visible dot on one of the list's rows.
        waitFor("the new-request badge") { list.rows().any { it.findViewById<View>(R.id.ivContactsDot)?.visibility == View.VISIBLE } }
        // The add-contacts row opens the list of requests to verify.
        list.rows().first { it.findViewById<View>(R.id.llAddContacts) != null }.findViewById<View>(R.id.llAddContacts).performClick()
        assertEquals(VerifyListActivity::class.java.name, index.nextIntent().component!!.className)
    }

    @Test
    fun searchingAUserByIdSendsThemAFriendRequest() {
        call(ann, "PUT", "/user_netty/privacy-setting", """{"type":3,"switchFlag":false}""") // ann cannot be found by phone
        val add = open(AddNewFriendActivity::class.java)
        // The search item on the add screen starts SearchNewFriendActivity.
        add.tbNavigation!!.toolbarItem(R.id.menu_item_search).performClick()
        val search = open(SearchNewFriendActivity::class.java, add.nextIntent())
        assertTrue(add.tbNavigation!!.texts().any { it.isShown && it.text.toString() == add.getString(R.string.add_friends) }) // no empty field in its place
        // The search item appears only once the toolbar menu has been inflated, so the test waits
        // for it.
        waitFor("the search field") { search.tbNavigation?.menu?.findItem(R.id.menu_item_search) != null }
        (search.tbNavigation!!.menu.findItem(R.id.menu_item_search).actionView as SearchView).setQuery(ann.uid, true)
        // Submitting ann's uid opens her user card directly.
        val card = open(UserInfoActivity::class.java, search.nextIntent())
        assertEquals(ann.name, card.findViewById<TextView>(R.id.tvUserName).text.toString())
        card.findViewById<View>(R.id.btnInvite).performClick()
        val verify = open(FriendVerifyActivity::class.java, card.nextIntent())
        // The toolbar's right-hand text sends the request from the verify screen.
        verify.textRightView!!.performClick()
        waitFor("the request to reach ann") { requestsTo(ann).size == 1 }
        // The request ann receives comes from me.
        assertEquals(me.id, requestsTo(ann).getJSONObject(0).getString("idFlag"))
        assertEquals(1, requestsTo(ann).getJSONObject(0).getIntValue("source")) // found by ID
    }

    @Test
    fun searchingMyOwnIdShowsATipInsteadOfACard() {
        val search = open(SearchNewFriendActivity::class.java)
        waitFor("the search field") { search.tbNavigation?.menu?.findItem(R.id.menu_item_search) != null }
        // The tip stays hidden until a search is submitted.
        assertEquals(View.GONE, search.findViewById<View>(R.id.tvTips).visibility)
        (search.tbNavigation!!.menu.findItem(R.id.menu_item_search).actionView as SearchView).setQuery(me.mobile, true)
        waitFor("the tip") { search.findViewById<View>(R.id.tvTips).visibility == View.VISIBLE }
        // The result list is hidden in its place, and no card is started.
        assertEquals(View.GONE, search.findViewById<View>(R.id.refreshSwipeMenuListView).visibility)
        assertNull(shadowOf(search).nextStartedActivity)
    }

    @Test
    fun addingAUserWhoNeedsNoVerificationOpensTheChatAtOnce() {
        call(ann, "PUT", "/user_netty/privacy-setting", """{"type":1,"switchFlag":false}""")
        // The request bean is built directly, skipping search, with ann's id, name and source 1.
        val bean = AddFriendBean().apply { idFlag = ann.id; name = ann.name; source = 1 }
        val verify = open(FriendVerifyActivity::class.java, Intent().putExtra("friend_key", bean))
        verify.textRightView!!.performClick()
        // The chat starts straight from the send, with no verify step in between.
        val chat = verify.nextIntent()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        val friend = DataSupport.where("friend_id=?", ann.id).findFirst(FriendInfo::class.java)
        // me's only friend on the server is ann, matching the locally saved row.
        assertEquals(friendsOf(me).single(), friend.friend_id)
        // The saved room id equals the one the server reports for this friendship.
        assertEquals(call(me, "GET", "/friend_netty/friendInfo?friendId=${ann.id}").getJSONObject("data").getString("roomId"), friend.roomId)
    }

    @Test
    fun aRequestTheUserRefusesIsExplainedAndClosesTheScreen() {
        call(ann, "PUT", "/user_netty/privacy-setting", """{"type":4,"switchFlag":false}""") // not found by ID
        val bean = AddFriendBean().apply { idFlag = ann.id; name = ann.name; source = 1 }
        val verify = open(FriendVerifyActivity::class.java, Intent().putExtra("friend_key", bean))
        verify.textRightView!!.performClick()
        // The refusal is explained in a dialog; its positive button closes the screen.
        waitFor("the refusal") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the screen to close") { verify.isFinishing }
        // No request was stored on the server for ann.
        assertTrue(requestsTo(ann).isEmpty())
    }

    @Test
    fun scanningAFriendCodeOpensTheUsersCard() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val add = open(AddNewFriendActivity::class.java)
        add.findViewById<View>(R.id.cl_scan).performClick()
        val scan = open(QRCodeScanActivity::class.java, add.nextIntent())
        val holder = shadowOf(scan.findViewById<SurfaceView>(R.id.svScan)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) } // the system makes the preview surface
        // The camera exists once the surface callback has run; the !! fails otherwise.
        val camera = scan.camera!!
        // The frame is built to the camera's own preview size.
        val size = camera.parameters.previewSize
        // A camera frame (NV21) showing the code that My QR code makes for ann: her user id.
        val code = QRCodeWriter().encode(ann.id, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2)
        // NV21 holds a luma plane of width x height bytes, then chroma at half that. -1 is luma
        // 255 (white) and -128 is chroma 128 (no colour), so the frame starts plain white. For a
        // 640x480 preview that is 460800 bytes.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        // Each dark module is written as luma 0 into a square of side height / 2, offset by a
        // quarter of the height and of the width; for 640x480 that is a 240-pixel code starting at
        // x 160, y 120.
        for (x in 0 until code.width) for (y in 0 until code.height) if (code.get(x, y)) frame[(y + size.height / 4) * size.width + x + size.width / 4] = 0
        // Hands the frame to the scanner as if the camera had delivered it.
        shadowOf(camera).invokePreviewCallback(frame)
        // A decoded code finishes the scan screen and opens the card for the id it holds.
        assertTrue(scan.isFinishing)
        val next = scan.nextIntent()
        assertEquals(UserInfoActivity::class.java.name, next.component!!.className)
        assertEquals(ann.id, (next.getSerializableExtra("friend_key") as AddFriendBean).idFlag)
    }

    @Test
    fun acceptingARequestMakesFriendsAndPostsTheNotice() {
        // ann asks to add me, and her remark is the text the row is found by.
        call(ann, "POST", "/friend_netty/addFriend", """{"receiver":"${me.id}","source":0,"remark":"I am Ann"}""")
        val screen = open(VerifyListActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the request to be listed") { list.row("I am Ann") != null }
        // The add button on that row accepts the request.
        list.row("I am Ann")!!.findViewById<View>(R.id.item_adf_bt_add).performClick()
        waitFor("ann to be a friend") { friendsOf(me).contains(ann.id) }
        // The server lists the friendship on both sides.
        assertTrue(friendsOf(ann).contains(me.id))
        waitFor("ann stored") { DataSupport.where("friend_id=?", ann.id).findFirst(FriendInfo::class.java) != null }
        val room = DataSupport.where("friend_id=?", ann.id).findFirst(FriendInfo::class.java).roomId
        val notice = RuntimeEnvironment.getApplication().getString(R.string.have_accepted_your_friend_request)
        // The acceptance notice is stored as a message in the new friendship's room.
        waitFor("the notice in the new room") { DataSupport.where("roomid=?", room).findFirst(ChatMessage::class.java)?.content == notice }
        // The accepted row hides its add button.
        waitFor("the row to show accepted") { list.row("I am Ann")!!.findViewById<View>(R.id.item_adf_bt_add).visibility == View.GONE }
    }

    @Test
    fun deletingARequestRecordRemovesIt() {
        call(ann, "POST", "/friend_netty/addFriend", """{"receiver":"${me.id}","source":0,"remark":"I am Ann"}""")
        val screen = open(VerifyListActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the request to be listed") { list.row("I am Ann") != null }
        // A long press asks for confirmation; the positive button deletes the record.
        list.row("I am Ann")!!.performLongClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server no longer holds the request, and the row leaves the list.
        waitFor("the request to be gone") { requestsTo(me).isEmpty() }
        waitFor("the row to go") { list.row("I am Ann") == null }
        // Deleting the request makes no friendship.
        assertTrue(friendsOf(me).isEmpty())
    }
}
