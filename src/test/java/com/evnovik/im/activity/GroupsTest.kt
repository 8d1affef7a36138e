/*
 * Drives the app's group screens under Robolectric against StubServer. Each test builds users and
 * groups over HTTP with call, opens activities from Intents that carry the group, and clicks views
 * as a user would. It then checks the outcome on the server through further calls and in the local
 * LitePal tables through DataSupport queries. The @Before method gives each test a signed-in me
 * with two stored friends. Tests that need live messages start the socket and stop SocketHelper in
 * a finally block, so a failed assertion does not leave it running.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.Rect
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.signInApp
import com.evnovik.im.confirmDialog
import com.evnovik.im.row
import com.evnovik.im.rows
import com.evnovik.im.startSocket
import com.evnovik.im.texts
import com.evnovik.im.type
import com.evnovik.im.nextIntent
import com.evnovik.im.call
import com.evnovik.im.newUser
import com.evnovik.im.open
import com.evnovik.im.qrText
import com.evnovik.im.waitFor
import com.evnovik.im.sendAs
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.Router
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.service.WebSocketService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.UUID

/** Groups: chatting, creating, listing, settings, members, admin tools and joining by QR code,
 *  driven as a user does against the server stand-in. */
@RunWith(AppTestRunner::class)
class GroupsTest {
    /**
     * Three fresh accounts per test. me is the account signed into the app, and ann and bob are
     * its friends and the other group members.
     */
    private lateinit var me: UserInfo
    private lateinit var ann: UserInfo
    private lateinit var bob: UserInfo

    @Before
    fun signIn() {
        // StubServer is started first, before any account is created or any request is sent.
        StubServer.start()
        ann = newUser("561")
        bob = newUser("562")
        me = newUser("563")
        for (friend in listOf(ann, bob)) {
            // Each friend's privacy setting is sent before me's addFriend request to that friend,
            // so the request meets the setting already in place.
            call(friend, "PUT", "/user_netty/privacy-setting", """{"type":1,"switchFlag":false}""")
            call(me, "POST", "/friend_netty/addFriend", """{"receiver":"${friend.id}","source":0}""")
        }
        // Signing in comes after the friendships exist, so the friend list fetched next already
        // holds ann and bob.
        signInApp(me)
        // getFriendListSynchronize returns a nullable list, and the !! fails setup at once on
        // null. Saving each friend puts them in the local tables that later tests read, for
        // example FriendInfoDao for ann's own room.
        ChatInterface.getFriendListSynchronize()!!.forEach { it.save() }
    }

    /**
     * Asks the server, as me, for a room's member list and reduces it to a set of user ids. Order
     * does not matter and duplicates collapse, so tests can compare with contains, size or a whole
     * set.
     */
    private fun membersOf(roomId: String) =
        call(me, "GET", "/group_netty/getGroupMember?roomId=$roomId").getJSONArray("data").map { (it as JSONObject).getString("userId") }.toSet()

    /** A group of me, ann and bob made over HTTP, as another device of mine would. */
    private fun makeGroup(): GroupInfo {
        // Only ann and bob are listed in userIds, yet later waits expect three stored members,
        // because me as creator is a member too.
        val data = call(me, "POST", "/group_netty/createGroup", """{"name":"Team","userIds":["${ann.id}","${bob.id}"]}""")
        // The data field is parsed into a GroupInfo and saved locally before it is returned, so
        // screens that look the group up in LitePal find it.
        // theMemberScreenOfAGroupNotYetStoredHereOpens skips this save on purpose.
        return JSON.parseObject(data.getString("data"), GroupInfo::class.java).also { it.save() }
    }

    /** The rows of a list that carry a check box, laid out as on a phone. */
    private fun Activity.checkRows(): List<View> =
        findViewById<IndexableLayout>(R.id.indexLayout).recyclerView.rows().filter { it.findViewById<View>(R.id.cbToggle) != null }

    @Test
    fun quitGroupFromSettingsLeavesOnServerAndLocally() {
        val group = makeGroup()
        // GroupSettingActivity and GroupChatActivity take the group from the serializable extra
        // groupInfoList.
        val screen = open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group))
        screen.findViewById<View>(R.id.friend_info_ll_quit_group).performClick()
        // The quit asks for confirmation first; confirmDialog answers it so the leave request goes
        // out.
        confirmDialog()
        // Both sides are checked in turn: the server must drop me from the member set, then the
        // local GroupInfo row for the roomId must be gone.
        waitFor("the group to be left") { !membersOf(group.roomId).contains(me.id) }
        waitFor("the local group to be dropped") { DataSupport.where("roomId=?", group.roomId).findFirst(GroupInfo::class.java) == null }
    }

    /**
     * Native graphics mode makes Robolectric really draw bitmaps, so the on-screen code and the
     * saved file both hold pixels that qrText can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun groupQrCodeIsSavedAsAPictureOfTheCodeShown() {
        // The picture is written under external storage, so the state is set to mounted before the
        // save is attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val settings = open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", makeGroup()))
        settings.findViewById<View>(R.id.llGroupQRCode).performClick()
        // The settings click only records the start of GroupQRCodeActivity. nextStartedActivity
        // takes that Intent, and open launches the screen from it.
        val screen = open(GroupQRCodeActivity::class.java, shadowOf(settings).nextStartedActivity)
        val code = screen.findViewById<ImageView>(R.id.ivQRCode)
        // The code image arrives after the screen opens, so the save button is pressed only once a
        // drawable is present.
        waitFor("the code to be drawn") { code.drawable != null }
        screen.findViewById<View>(R.id.tvRightButton).performClick()
        // single() requires exactly one file in DCIM/Screenshots, so a missing or extra file fails
        // here. listFiles returns null if the folder was never made, which the !! turns into a
        // failure.
        val saved = File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots").listFiles()!!.single()
        // The two bitmaps are compared by their decoded QR text, not pixel by pixel, so scaling or
        // margins in the saved picture do not matter.
        assertEquals((code.drawable as BitmapDrawable).bitmap.qrText(), BitmapFactory.decodeFile(saved.path).qrText())
    }

    @Test
    fun removeMemberDropsThemFromTheGroup() {
        val group = makeGroup()
        val grid = open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group)).findViewById<RecyclerView>(R.id.group_setting_rv)
        // Three stored members means me, ann and bob were fetched and saved before the grid is
        // inspected.
        waitFor("the members to be stored") { DataSupport.where("roomId=?", group.roomId).count(GroupMember::class.java) == 3 }
        var owner: View? = null
        // The owner is the cell whose admin mark is shown. The condition also stores that cell
        // into owner as a side effect, so it can be used after the wait.
        waitFor("the owner's mark") { grid.rows().firstOrNull { it.findViewById<View>(R.id.ivAdminType).isShown }?.also { owner = it } != null }
        // Each of the two views becomes an on-screen Rect from getLocationOnScreen plus its width
        // and height. For example, a view at (40, 200) sized 48 by 48 gives Rect(40, 200, 88,
        // 248).
        val (avatar, mark) = listOf(R.id.ivItemAvatar, R.id.ivAdminType).map { owner!!.findViewById<View>(it) }
            .map { v -> IntArray(2).also { v.getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) } }
        assertTrue(avatar.contains(mark)) // a mark on the owner's avatar, not a disc that makes the cell taller
        // DeleteMemberActivity reads the room from the lowercase key roomid.
        val screen = open(DeleteMemberActivity::class.java, Intent().putExtra("roomid", group.roomId))
        // Two check rows with three members means me is not offered for removal.
        waitFor("the members to be listed") { screen.checkRows().size == 2 }
        // The first row is picked without checking its name, so the test only asserts that one
        // member left and that it was not me.
        screen.checkRows()[0].performClick()
        screen.findViewById<View>(R.id.tvRightButton).performClick()
        waitFor("the member to be removed") { membersOf(group.roomId).size == 2 }
        assertTrue(membersOf(group.roomId).contains(me.id))
        // A removed member stays as a local GroupMember row with delFlag true, so exactly one
        // flagged row is expected rather than two rows.
        waitFor("the member to be marked gone locally") { DataSupport.where("roomId=? and delFlag=?", group.roomId, "true").count(GroupMember::class.java) == 1 }
    }

    @Test
    fun renameFromSettingsReachesTheServerAndTheChatTabRow() {
        val group = makeGroup()
        // Sending a text gives the Chat tab something to list under the group's name, which the
        // row check below waits for.
        open(GroupChatActivity::class.java, Intent().putExtra("groupInfoList", group)).apply { type(R.id.chatInput, "hello team") }
            .findViewById<View>(R.id.ivSendButton).performClick()
        // This Chat tab list stays open, so the rename must update the same list without it being
        // reopened.
        val list = open(IndexActivity::class.java).findViewById<RecyclerView>(R.id.fragment_message_rv)
        waitFor("the group's row") { list.row("Team") != null }
        val settings = open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group))
        settings.findViewById<View>(R.id.friend_info_ll_remark).performClick()
        // The rename screen is launched from the Intent that the settings click recorded.
        val screen = open(AlertGroupNameActivity::class.java, shadowOf(settings).nextStartedActivity)
        screen.findViewById<EditText>(R.id.alert_info_cet_input).setText("Climbers")
        screen.findViewById<View>(R.id.tvRightButton).performClick()
        // The server's groupInfo is checked first, then the screen must finish and the local
        // GroupDao copy must carry the new name.
        waitFor("the new name on the server") { call(me, "GET", "/group_netty/groupInfo?roomId=${group.roomId}").getJSONObject("data").getString("name") == "Climbers" }
        waitFor("the screen to close") { screen.isFinishing }
        assertEquals("Climbers", GroupDao.getGroupInfo(group.roomId)!!.name)
        // The row must now read Climbers, and no row may remain under the old name Team.
        waitFor("the new name on the Chat tab's row") { list.row("Climbers") != null && list.row("Team") == null }
    }

    @Test
    fun myNicknameFromSettingsIsShownAndReachesTheServer() {
        val group = makeGroup()
        val settings = open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group))
        waitFor("the members to be stored") { DataSupport.where("roomId=?", group.roomId).count(GroupMember::class.java) == 3 }
        settings.findViewById<View>(R.id.llAliasNickName).performClick()
        // nextStartedActivityForResult keeps the request Intent, so the editor's result can be
        // handed back to settings by hand; Robolectric does not pass results between the two on
        // its own.
        val asked = shadowOf(settings).nextStartedActivityForResult.intent
        val edit = open(EditContentActivity::class.java, asked)
        edit.type(R.id.editContent, "Captain")
        edit.findViewById<View>(R.id.tvRightButton).performClick()
        // Delivering edit's result code and Intent to settings runs its result handling, after
        // which the nickname row is expected to read Captain.
        shadowOf(settings).receiveResult(asked, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        waitFor("the nickname on screen") { settings.findViewById<TextView>(R.id.tvAliasNickName).text.toString() == "Captain" }
        // My own entry in the server's member list is found by matching my userId, and its
        // showName must be the new nickname.
        val mine = call(me, "GET", "/group_netty/getGroupMember?roomId=${group.roomId}").getJSONArray("data").map { it as JSONObject }.first { it.getString("userId") == me.id }
        assertEquals("Captain", mine.getString("showName"))
    }

    @Test
    fun clearedHistoryStaysClearedWhenTheChatCloses() {
        val group = makeGroup()
        // buildActivity keeps the controller, so this test can later drive the chat through pause,
        // stop and destroy itself.
        val chat = Robolectric.buildActivity(GroupChatActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), GroupChatActivity::class.java).putExtra("groupInfoList", group)).setup()
        chat.get().type(R.id.chatInput, "hello team")
        chat.get().findViewById<View>(R.id.ivSendButton).performClick()
        // Counts this room's messages whose isDelete is 0, querying anew on every call, so it can
        // be read before and after the clear.
        val shown = { DataSupport.where("roomid=? and isDelete=?", group.roomId, "0").count(ChatMessage::class.java) }
        waitFor("the text to be stored") { shown() > 0 }
        open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group)).findViewById<View>(R.id.friend_info_ll_delete_recorder).performClick()
        confirmDialog()
        // The chat is torn down only after the clear. The count must still be zero afterwards, so
        // closing the chat must not bring the history back.
        chat.pause().stop().destroy()
        assertEquals(0, shown())
    }

    @Test
    fun theMemberScreenOfAGroupNotYetStoredHereOpens() {
        // The group exists on the server, but its GroupInfo is never saved here, so
        // AllMemberActivity opens with a roomId that has no local row.
        val data = call(me, "POST", "/group_netty/createGroup", """{"name":"Team","userIds":["${ann.id}","${bob.id}"]}""")
        val roomId = JSON.parseObject(data.getString("data"), GroupInfo::class.java).roomId
        val screen = open(AllMemberActivity::class.java, Intent().putExtra("roomId", roomId))
        // The title must match the group_member string, showing that the screen set itself up
        // without the local row.
        assertEquals(screen.getString(R.string.group_member), screen.title.toString())
    }

    @Test
    fun addMemberPutsAPickedFriendInTheGroup() {
        // A group of me and ann only, so bob is the friend not yet in it.
        val roomId = call(me, "POST", "/group_netty/createGroup", """{"name":"Pair","userIds":["${ann.id}"]}""").getJSONObject("data").getString("roomId")
        val screen = open(AddMemberActivity::class.java, Intent().putExtra("roomid", roomId))
        val list = screen.findViewById<RecyclerView>(R.id.choose_linkman_lv_list)
        waitFor("bob to be listed") { list.row(bob.name) != null }
        // Clicking bob's row picks him, and the right toolbar button submits the pick.
        list.row(bob.name)!!.performClick()
        screen.findViewById<View>(R.id.tvRightButton).performClick()
        waitFor("bob to be a member") { membersOf(roomId).contains(bob.id) }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun createGroupFromPickedFriendsOpensItsChat() {
        val screen = open(ChooseLinkmanActivity::class.java)
        // The two rows are ann and bob, the friends saved in signIn.
        waitFor("the friends to be listed") { screen.checkRows().size == 2 }
        screen.checkRows()[0].performClick()
        screen.checkRows()[1].performClick()
        val picked = screen.findViewById<RecyclerView>(R.id.selectRecyclerView)
        // Each pick adds one entry to the selectRecyclerView strip, and both entries must be laid
        // out at once.
        waitFor("both picked friends side by side in the strip") { picked.rows().size == 2 }
        // With a 640 dp screen, the list must be taller than about 320 dp, so the strip of picks
        // does not crowd it out.
        assertTrue(screen.findViewById<View>(R.id.indexLayout).height > screen.window.decorView.height / 2) // the list keeps the room
        screen.findViewById<View>(R.id.tvRightButton).performClick()
        // peekNextStartedActivity looks for the chat Intent without taking it, so
        // nextStartedActivity below still returns it.
        waitFor("the group chat to open") { shadowOf(screen).peekNextStartedActivity() != null }
        val chat = shadowOf(screen).nextStartedActivity
        assertEquals(GroupChatActivity::class.java.name, chat.component!!.className)
        // The new group travels in the chat Intent, and its members on the server must be exactly
        // me, ann and bob.
        val roomId = (chat.getSerializableExtra("groupInfoList") as GroupInfo).roomId
        assertEquals(setOf(me.id, ann.id, bob.id), membersOf(roomId))
        // The first stored message for the room must be of type system. Its content is then looked
        // for in the opened chat.
        val invited = DataSupport.where("roomid=?", roomId).findFirst(ChatMessage::class.java)
        assertEquals("system", invited.type)
        val list = open(GroupChatActivity::class.java, chat).findViewById<RecyclerView>(R.id.chatRecyclerView)
        waitFor("the invitation in the chat") { list.row(invited.content) != null }
    }

    @Test
    fun groupListShowsTheServersGroupsAndItsSearchFindsTwoByName() {
        // Three groups, two of whose names contain Chess, so a search for lowercase chess must
        // ignore case to return two.
        for (name in listOf("Team", "Chess club", "Chess fans"))
            call(me, "POST", "/group_netty/createGroup", """{"name":"$name","userIds":["${ann.id}","${bob.id}"]}""")
        val groups = open(GroupListActivity::class.java)
        val list = groups.findViewById<RecyclerView>(R.id.fragment_group_rv)
        waitFor("the groups to be listed") { list.adapter!!.itemCount == 3 }
        // apply returns the view, so the visibility assert and the click chain on the same search
        // icon.
        groups.findViewById<View>(R.id.ivSearchIcon).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val search = open(GroupListSearchActivity::class.java, groups.nextIntent())
        val menu = search.tbNavigation.menu
        // The toolbar menu appears only after the looper runs, so each check first advances the
        // main looper by 20 ms and then looks for the search item.
        waitFor("the search field") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); menu.findItem(R.id.menu_item_search) != null }
        val field = menu.findItem(R.id.menu_item_search).actionView as SearchView
        // The field must be shown, expanded and focused on its EditText, so typing needs no extra
        // tap.
        waitFor("the search field shown, ready to type in") { field.isShown && !field.isIconified && field.findFocus() is EditText }
        field.setQuery("chess", false)
        val found = search.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("two groups to be found") { found.adapter!!.itemCount == 2 }
        // The row is chosen by its text, not its position, since the order of the two found groups
        // is not fixed here.
        found.rows().first { r -> r.texts().any { it.text.contains("Chess fans") } }.performClick()
        assertEquals("Chess fans", (shadowOf(search).nextStartedActivity.getSerializableExtra("groupInfoList") as GroupInfo).name)
    }

    @Test
    fun aGroupDissolvedElsewhereLeavesTheGroupListOnReopen() {
        // ann creates both groups with me and bob in them, so me sees them as a member, not as
        // owner.
        val rooms = listOf("Hikers", "Chess club").map { name ->
            call(ann, "POST", "/group_netty/createGroup", """{"name":"$name","userIds":["${me.id}","${bob.id}"]}""").getJSONObject("data").getString("roomId")
        }
        val shown = open(GroupListActivity::class.java).findViewById<RecyclerView>(R.id.fragment_group_rv)
        waitFor("both groups to be listed") { shown.adapter!!.itemCount == 2 }
        // ann dissolves the first group, Hikers, directly on the server.
        call(ann, "PUT", "/group_netty/dissolved", """{"roomId":"${rooms[0]}"}""")
        // A fresh GroupListActivity is opened, so the list is built again and must reflect the
        // server's current state.
        val list = open(GroupListActivity::class.java).findViewById<RecyclerView>(R.id.fragment_group_rv)
        // Only Chess club may remain: exactly one row, and that row's texts include its name.
        waitFor("the dissolved group to leave the list") { list.rows().singleOrNull()?.texts()?.any { it.text.contains("Chess club") } == true }
    }

    @Test
    fun aLeaveRefusedByTheServerUncoversTheGroupList() {
        val roomId = call(ann, "POST", "/group_netty/createGroup", """{"name":"Hikers","userIds":["${me.id}","${bob.id}"]}""").getJSONObject("data").getString("roomId")
        val groups = open(GroupListActivity::class.java)
        val list = groups.findViewById<RecyclerView>(R.id.fragment_group_rv)
        waitFor("the group to be listed") { list.adapter!!.itemCount == 1 }
        // ann removes me on the server first, so the leave request the app sends next is refused.
        call(ann, "PUT", "/group_netty/delGroupMember", """{"roomId":"$roomId","userIds":["${me.id}"]}""")
        // A long press on the row leads to a confirmation, which confirmDialog accepts.
        list.rows()[0].performLongClick()
        confirmDialog()
        // The loading view must close even though the request failed. The group stays listed, so
        // the count is still one.
        waitFor("the loading view to close") { !groups.isPromptViewVisible }
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun aTextSentInTheGroupChatReachesAnotherMember() {
        val group = makeGroup()
        // The socket carries ann's texts below, and the finally block stops it whatever the
        // outcome.
        startSocket()
        try {
            val chat = open(GroupChatActivity::class.java, Intent().putExtra("groupInfoList", group))
            waitFor("the chat to show its history", 30) { !chat.loading }
            assertEquals(View.GONE, chat.findViewById<View>(R.id.llChatMulti).visibility) // the multi-select bar waits for multi-select
            // The title row heads the chat, its member drawer's opener named; the drawer's friends have named controls.
            val top = { id: Int -> IntArray(2).also { chat.findViewById<View>(id).getLocationOnScreen(it) }[1] }
            // top gives the y of a view's on-screen location, so the title row's top edge must lie
            // above the message list's top.
            waitFor("the title row above the messages") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); top(R.id.llTitleContent) < top(R.id.chatRecyclerView) }
            // The right title view must read group_people_tip before it is clicked to open the
            // member drawer.
            chat.findViewById<TextView>(R.id.rightImage).apply { assertEquals(chat.getString(R.string.group_people_tip), text.toString()) }.performClick()
            val words = listOf(R.string.chat, R.string.audio, R.string.video).map { chat.getString(it) }
            val members = chat.findViewById<RecyclerView>(R.id.memberRecyclerView)
            // A screen-sized ARGB bitmap is drawn into on each round of the wait below.
            val screen = Bitmap.createBitmap(chat.window.decorView.width, chat.window.decorView.height, Bitmap.Config.ARGB_8888)
            waitFor("ann's and bob's message and call controls") {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                chat.window.decorView.draw(Canvas(screen)) // the drawer slides in as the screen is drawn
                // A member row counts only if its shown texts include all three words, chat, audio
                // and video, and exactly two rows must qualify.
                members.rows().count { r -> r.texts().filter { it.isShown }.map { it.text.toString() }.containsAll(words) } == 2
            }
            // The drawer is closed so the input and send button can be used again.
            chat.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            chat.findViewById<EditText>(R.id.chatInput).setText("hello team")
            chat.findViewById<View>(R.id.ivSendButton).performClick()
            waitFor("the text in the open chat") { chat.findViewById<RecyclerView>(R.id.chatRecyclerView).row("hello team") != null }
            // Pulls the offline messages waiting for ann in this room, fetched fresh on each call.
            val pending = { call(ann, "GET", "/group_netty/pullGroupMsgV129?roomId=${group.roomId}").getJSONObject("data").getJSONArray("offlineSessionModels") }
            waitFor("ann to get the text") { pending().any { (it as JSONObject).getString("content") == "hello team" } }
            // The text that reached ann must name me as its sender.
            assertEquals(me.id, pending().map { it as JSONObject }.first { it.getString("content") == "hello team" }.getString("sender"))
            // ann's first texts in her own chat are counted beside Back as they come.
            val annRoom = FriendInfoDao.getFriendInfo(ann.id)!!.roomId
            for (n in 1..2) {
                // Each text gets a new random backId, so the two are never taken as one. After
                // each send, the badge must read the running count: 1, then 2.
                sendAs(ann, """{"receiver":"${me.id}","roomId":"$annRoom","type":"text","content":"hi $n","backId":"${UUID.randomUUID()}"}""")
                waitFor("the badge beside Back to read $n", 30) { chat.findViewById<TextView>(R.id.badgeView).run { isShown && text.toString() == "$n" } }
            }
            chat.findViewById<RecyclerView>(R.id.chatRecyclerView).row("hello team")!!.findViewById<View>(R.id.llContent).performLongClick()
            // 300 ms of looper time lets the popup from the long press appear before it is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.tvMultiSelect).performClick()
            // Exactly three shown words, in this order: forward, favorite, delete.
            waitFor("the multi-select bar's words") { chat.findViewById<View>(R.id.llChatMulti).texts().filter { it.isShown }.map { it.text.toString() } ==
                    listOf(R.string.forward, R.string.favorite, R.string.delete).map { chat.getString(it) } }
        } finally {
            SocketHelper.stop()
        }
    }

    @Test
    fun aMemberPickedAfterAtIsMentionedWithTheText() { // @mention
        val group = makeGroup()
        // The socket is started here through WebSocketService's onStartCommand, with flags 0 and
        // startId 1. The wait below holds until SocketHelper reports a connection.
        Robolectric.buildService(WebSocketService::class.java, Intent()).create().startCommand(0, 1)
        try {
            waitFor("the socket") { SocketHelper.isConnect() == true }
            val chat = open(GroupChatActivity::class.java, Intent().putExtra("groupInfoList", group))
            // The picker lists stored members, so all three must be saved first.
            waitFor("the members to be stored") { DataSupport.where("roomId=?", group.roomId).count(GroupMember::class.java) == 3 }
            val input = chat.findViewById<EditText>(R.id.chatInput)
            input.setText("@")
            // The cursor goes after the @, where the mention chosen in the picker is completed.
            input.setSelection(1)
            // With the keyboard up, "@" opens the member picker (InputTextWatcher); Robolectric shows no keyboard.
            val pick = Intent(chat, ChooseAtPersonActivity::class.java).putExtra("roomId", group.roomId)
            // The Intent is kept, so the picker's result can be handed back on this same request
            // with receiveResult.
            chat.startActivityForResult(pick, 77)
            val picker = open(ChooseAtPersonActivity::class.java, shadowOf(chat).nextStartedActivity)
            val rows = picker.findViewById<IndexableLayout>(R.id.indexLayout).recyclerView
            val names = { rows.rows().mapNotNull { it.findViewById<TextView>(R.id.item_address_tv_name) } }
            // Two names are expected: the members other than me.
            waitFor("the other members to be listed") { names().size == 2 }
            assertTrue("${names().map { it.text }} lack ${ann.name}", names().any { it.text.toString() == ann.name })
            (names().first { it.text.toString() == ann.name }.parent as View).performClick()
            shadowOf(chat).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            // append adds the words after the mention already in the input.
            input.append("see you")
            chat.findViewById<View>(R.id.ivSendButton).performClick()
            val pending = { call(bob, "GET", "/group_netty/pullGroupMsgV129?roomId=${group.roomId}").getJSONObject("data").getJSONArray("offlineSessionModels").map { it as JSONObject } }
            waitFor("bob to get the text") { pending().any { it.getString("type") == "text" } }
            // The first text bob receives must carry an atModelList holding exactly ann's id.
            val atList = pending().first { it.getString("type") == "text" }.getJSONArray("atModelList")
            assertEquals(listOf(ann.id), atList.map { (it as JSONObject).getString("userId") })
        } finally {
            SocketHelper.stop()
        }
    }

    @Test
    fun muteAllFromTheAdminToolsReachesTheServer() {
        val group = makeGroup()
        val screen = open(MembersMutedOperateAllActivity::class.java, Intent().putExtra("roomId", group.roomId))
        // The toggle is flipped by a single ACTION_UP event at (0, 0), sent straight to its
        // dispatchTouchEvent.
        screen.findViewById<View>(R.id.allToggle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // Both the server flag and the local GroupDao copy must report the group muted.
        waitFor("the group to be muted") { call(me, "GET", "/group_netty/groupInfo?roomId=${group.roomId}").getJSONObject("data").getBooleanValue("isForbidSpeakFlag") }
        waitFor("the local group to be muted") { GroupDao.getGroupInfo(group.roomId)!!.isForbidSpeakFlag }
    }

    @Test
    fun theInputBarFollowsMyMuteAndUnmute() {
        val data = call(ann, "POST", "/group_netty/createGroup", """{"name":"Hikers","userIds":["${me.id}","${bob.id}"]}""")
        // ann owns this group so she can mute me. The GroupInfo is saved locally, as makeGroup
        // does.
        val group = JSON.parseObject(data.getString("data"), GroupInfo::class.java).also { it.save() }
        startSocket()
        try {
            val chat = open(GroupChatActivity::class.java, Intent().putExtra("groupInfoList", group))
            waitFor("the chat to show its history", 30) { !chat.loading }
            waitFor("the members to be stored", 30) { DataSupport.where("roomId=?", group.roomId).count(GroupMember::class.java) == 3 }
            val muted = chat.findViewById<View>(R.id.llNoInputLayout)
            // mute sets or clears my own forbidSpeakFlag in this room, sent as ann to the operate
            // endpoint.
            val mute = { on: Boolean -> call(ann, "PUT", "/group/group-operate/forbid-setting",
                """{"roomId":"${group.roomId}","userId":"${me.id}","forbidSpeakFlag":$on,"forbidType":0}""") }
            mute(true)
            // The change reaches the app through the socket. The muted bar must then show, with
            // exactly one text, Banned_tips.
            waitFor("the muted bar", 30) { muted.visibility == View.VISIBLE }
            assertEquals(listOf(chat.getString(R.string.Banned_tips)), muted.texts().map { it.text.toString() })
            mute(false)
            // After unmuting, the muted bar must be gone and the input bar visible again.
            waitFor("the input bar back", 30) { muted.visibility == View.GONE && chat.findViewById<View>(R.id.llInputLayout).visibility == View.VISIBLE }
        } finally {
            SocketHelper.stop()
        }
    }

    @Test
    fun anAdminPickedByTheOwnerReachesTheServer() {
        val group = makeGroup()
        // Settings is opened so the members are fetched and stored; the wait confirms all three.
        open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group))
        waitFor("the members to be stored") { DataSupport.where("roomId=?", group.roomId).count(GroupMember::class.java) == 3 }
        val screen = open(ManagersPlusActivity::class.java, Intent().putExtra("filterManagers", ArrayList<GroupMember>())
            .putExtra("roomId", group.roomId).putExtra("plus", true))
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // With an empty filterManagers list and plus set to true, the list must hold two rows.
        waitFor("the members to be listed") { list.adapter!!.itemCount == 2 }
        list.rows()[0].performClick()
        screen.findViewById<View>(R.id.tvRightButton).performClick()
        // Counts the server's members whose adminType is 1, and exactly one must appear after the
        // first row is picked.
        val admins = { call(me, "GET", "/group_netty/getGroupMember?roomId=${group.roomId}").getJSONArray("data").map { it as JSONObject }.filter { it.getIntValue("adminType") == 1 } }
        waitFor("an admin on the server", 30) { admins().size == 1 }
        waitFor("the screen to close", 30) { screen.isFinishing }
    }

    @Test
    fun aMemberWhoRescansTheGroupsQrCodeIsTakenToTheChat() {
        val group = makeGroup()
        open(GroupSettingActivity::class.java, Intent().putExtra("groupInfoList", group))
        // me is already a member here, unlike in the next test.
        waitFor("the members to be stored") { DataSupport.where("roomId=?", group.roomId).count(GroupMember::class.java) == 3 }
        // The code data is fetched as ann, and its urlHead and uri are joined around a fixed path
        // into the text a scanner would read.
        val qr = call(ann, "GET", "/group_netty/group/qrcode?roomId=${group.roomId}").getJSONObject("data")
        // A bare Activity is the screen that scanned; Router starts the decode screen from it.
        val scanner = Robolectric.buildActivity(Activity::class.java).setup().get()
        Router.decodeQRCodeStart(scanner, qr.getString("urlHead") + "https://api.chat.example/group_netty" + qr.getString("uri"))
        val screen = open(DecodeQRCodeGroupActivity::class.java, shadowOf(scanner).nextStartedActivity)
        // A member goes straight on: the decode screen starts GroupChatActivity and finishes.
        assertEquals(GroupChatActivity::class.java.name, screen.nextIntent().component!!.className)
        assertTrue(screen.isFinishing)
        // No scan-join message may be stored for the room, since no join took place.
        assertEquals(0, DataSupport.where("roomid=? and operType=?", group.roomId, "scanQrcodejoin").count(ChatMessage::class.java))
    }

    @Test
    fun joinAGroupByItsQrCodeMakesMeAMember() {
        // ann's group holds ann and bob, so the preview reads Hikers(2) before me joins.
        val roomId = call(ann, "POST", "/group_netty/createGroup", """{"name":"Hikers","userIds":["${bob.id}"]}""").getJSONObject("data").getString("roomId")
        val qr = call(ann, "GET", "/group_netty/group/qrcode?roomId=$roomId").getJSONObject("data")
        val scanner = Robolectric.buildActivity(Activity::class.java).setup().get()
        Router.decodeQRCodeStart(scanner, qr.getString("urlHead") + "https://api.chat.example/group_netty" + qr.getString("uri"))
        val screen = open(DecodeQRCodeGroupActivity::class.java, shadowOf(scanner).nextStartedActivity)
        // The name and count appear only once the preview loads, so the join button is pressed
        // after this wait.
        waitFor("the preview") { screen.findViewById<TextView>(R.id.tvGroupName).text.toString() == "Hikers(2)" }
        screen.findViewById<View>(R.id.btnJoinGroup).performClick()
        waitFor("me to join") { membersOf(roomId).contains(me.id) }
        // The chat opens after the join, so the check uses peek and leaves the Intent for the
        // assert below.
        waitFor("the chat to open") { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(GroupChatActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // Joining also stores a conversation under the group's name.
        assertEquals("Hikers", ConversationDao.getConversation(roomId)!!.name)
    }
}
