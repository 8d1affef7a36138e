/*
 * Robolectric tests of messaging with the app signed in as user a, while b, and in some tests a
 * third user c, act only through the stub server. twoFriends starts the server, makes a and b
 * friends, signs in as a, syncs a's friend list to learn b's room and only then starts the socket;
 * closeSocket stops it after each test. Texts from b or c come in through sendAs over their own
 * sockets, and what a sends is checked by reading the receiver's pending offline messages with
 * pendingFor. Extensions on ChatActivity wrap the common gestures (sending until the server takes
 * a text, the bubble popup menu, forwarding, multi-select), and every wait goes through waitFor,
 * often advancing the main looper so delayed UI work runs.
 */
package com.evnovik.im.activity

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.signInApp
import com.evnovik.im.confirmDialog
import com.evnovik.im.befriend
import com.evnovik.im.send
import com.evnovik.im.sendAs
import com.evnovik.im.startSocket
import com.evnovik.im.call
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.fragment.ChatMoreActionFragment
import com.evnovik.im.fragment.ForwardSearchFragement
import com.evnovik.im.jobs.DownloadFileJob
import com.evnovik.im.newUser
import com.evnovik.im.open
import com.evnovik.im.waitFor
import com.evnovik.im.row
import com.evnovik.im.rows
import com.evnovik.im.texts
import com.evnovik.im.tabBadged
import com.evnovik.im.core.database.ChatMessage
import org.litepal.crud.DataSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration
import java.util.UUID

/** Messaging driven as user A does in the app, with the friends read back (or writing) over the server. */
@RunWith(AppTestRunner::class)
class MessagingTest {
    /**
     * a is the user the app is signed in as; b is only ever driven over the server.
     */
    private lateinit var a: UserInfo
    private lateinit var b: UserInfo
    /**
     * a's local FriendInfo for b; its roomId is the room most tests send in and read back.
     */
    private lateinit var friendB: FriendInfo

    /**
     * befriend runs before sign-in and the friend sync, so the sync finds b; first throws if b is
     * missing from a's friends.
     */
    @Before
    fun twoFriends() {
        StubServer.start()
        a = newUser("555")
        b = newUser("555")
        befriend(a, b)
        signInApp(a)
        friendB = syncFriends().first { it.friend_id == b.id }
        // The socket starts last, after sign-in, so it opens as a.
        startSocket()
    }

    /**
     * Stops the IM socket started in twoFriends after every test.
     */
    @After
    fun closeSocket() = SocketHelper.stop()

    /** A as signed in now (the main screen refreshes the token). */
    private fun me() = AppSharePre.getPersonalInfo()

    /** A's friends from the server, kept locally as the main screen keeps them. */
    private fun syncFriends(): List<FriendInfo> = ChatInterface.getFriendListSynchronize()!!.also { DataHelper.saveFriendsFromNet(it) }

    /**
     * Syncs again on each call, so a friend made after setup is found; throws if the friend is not
     * among a's friends.
     */
    private fun roomOf(friend: UserInfo) = syncFriends().first { it.friend_id == friend.id }.roomId

    /** What the server holds for [who], not yet fetched, in a room. */
    private fun pendingFor(who: UserInfo, roomId: String): JSONArray =
        call(who, "GET", "/single_netty/getOfflineMsgV129?roomId=$roomId").getJSONArray("data")

    /**
     * True when any entry has both the given type and the given value in the named field.
     */
    private fun JSONArray.has(type: String, field: String, value: String) =
        any { (it as JSONObject).getString("type") == type && it.getString(field) == value }

    /** [from] sends a text to A over its own IM socket, as its own device would. */
    private fun textToA(from: UserInfo, roomId: String, text: String) =
        sendAs(from, """{"receiver":"${a.id}","roomId":"$roomId","type":"text","content":"$text","backId":"${UUID.randomUUID()}"}""")

    /**
     * Each call starts a new chat screen for b through ChatActivity.initIntent.
     */
    private fun openChat(): ChatActivity = open(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB))

    /** Sends a text and waits until the server has taken it (the bubble then has its server id). */
    private fun ChatActivity.sent(text: String): String {
        // send comes from the shared test helpers and fills in the message; this method then waits
        // for the server's id.
        send(text)
        var id: String? = null
        waitFor("the server to take \"$text\"") {
            // Takes the first adapter entry with this text and keeps its messageId only when every
            // character is a digit; until then takeIf gives null and the wait goes on.
            id = chatAdapter.data.firstOrNull { it.content == text }?.messageId?.takeIf { m -> m.all(Char::isDigit) }
            id != null
        }
        return id!!
    }

    /** Long-presses the bubble holding [text] and picks [option] of its menu. */
    private fun ChatActivity.bubbleMenu(text: String, option: Int) {
        // Only rows attached to the RecyclerView are searched, so the bubble has to be on screen.
        val list = findViewById<RecyclerView>(R.id.chatRecyclerView)
        var bubble: View? = null
        waitFor("the bubble \"$text\"") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Rows without a tvContent view are skipped by the safe call.
            bubble = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvContent)?.text?.toString() == text }
            bubble != null
        }
        // The long press on llContent opens a PopupWindow; 300 ms of looper time lets it show
        // before the option is looked up in the latest popup's content view.
        bubble!!.findViewById<View>(R.id.llContent).performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(option).performClick()
        // Running the looper to idle lets the work the option posted take effect before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Picks from the latest AlertDialog the item whose text equals the string resource; first
     * throws if no item matches.
     */
    private fun choose(label: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView
        val text = RuntimeEnvironment.getApplication().getString(label)
        items.performItemClick(null, (0 until items.adapter.count).first { items.adapter.getItem(it).toString() == text }, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTextTypedInTheChatReachesTheFriend() {
        val chat = openChat()
        chat.send("hello B")
        // Once the text is pending for b, entry 0 of b's pending list must have been sent by a.
        waitFor("B to get the text") { pendingFor(b, friendB.roomId).has("text", "content", "hello B") }
        val m = pendingFor(b, friendB.roomId).getJSONObject(0)
        assertEquals(a.id, m.getString("sender"))

        // With B's chat open, a new friend C's texts are counted beside Back as they come.
        val c = newUser("556")
        // C becomes a's friend while B's chat stays open, so C's texts arrive for a room that is
        // not on screen.
        befriend(a, c)
        val roomC = roomOf(c)
        val badge = chat.findViewById<TextView>(R.id.badgeView)
        // Two texts in turn, so the badge must read "1" after the first and "2" after the second.
        for (n in 1..2) {
            textToA(c, roomC, "hi from C $n")
            waitFor("the badge beside Back to read $n", 30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); badge.isShown && badge.text.toString() == "$n" }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aReceivedTextListsItsRoomUnreadAndTheRowIsToppedMutedAndDeleted() {
        // The home screen is open before b writes, so the row appears as the text comes in.
        val index = open(IndexActivity::class.java)
        textToA(b, friendB.roomId, "hi A")
        val list = index.findViewById<RecyclerView>(R.id.fragment_message_rv)
        var row: View? = null
        waitFor("the room in the list") {
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.item_message_tv_content)?.text?.toString() == "hi A" }
            row != null
        }
        // After the single text, the conversation's onlineMessage count is 1.
        assertEquals(1, ConversationDao.getConversation(friendB.roomId)!!.onlineMessage)
        waitFor("the Chat tab's unread badge") { index.tabBadged(0) }

        // Reads the room's settings from the server as me(), the signed-in a whose token may have
        // been refreshed.
        fun setting() = call(me(), "GET", "/friend_netty/room/setting?roomId=${friendB.roomId}").getJSONObject("data")
        row!!.performLongClick()
        // Stick on top must set topFlag on the server, and mute must then set shieldFlag.
        choose(R.string.stickey_on_top)
        waitFor("the room on top") { setting().getBooleanValue("topFlag") }
        row!!.performLongClick()
        choose(R.string.mute_notifications)
        waitFor("the room muted") { setting().getBooleanValue("shieldFlag") }
        // The row is looked up again on each poll since it may be rebound; the muted mark needs a
        // drawable and the dot a background, and both must be shown and laid out wider than zero.
        waitFor("the row's muted mark and unread dot") {
            list.row("hi A")!!.let { it.findViewById<ImageView>(R.id.disturb).drawable != null && it.findViewById<View>(R.id.dot).background != null &&
                    listOf(R.id.disturb, R.id.dot).all { id -> it.findViewById<View>(id).run { isShown && width > 0 } } }
        }

        // Delete, then delete conversation, then the confirmation; afterwards the local
        // conversation must be gone too.
        row!!.performLongClick()
        choose(R.string.delete)
        choose(R.string.delete_conversation)
        confirmDialog()
        waitFor("the row to go") { (0 until list.childCount).none { list.getChildAt(it).findViewById<TextView>(R.id.item_message_tv_content)?.text?.toString() == "hi A" } }
        assertNull(ConversationDao.getConversation(friendB.roomId))
    }

    @Test
    fun aDraftShowsOnItsRowAndComesBackAndDeletingOneOfTwoRowsRemovesOnlyIt() {
        // C's text arrives before the home screen opens, so both rows are listed.
        friendC()
        textToA(b, friendB.roomId, "hi A")
        val index = open(IndexActivity::class.java)
        val list = index.findViewById<RecyclerView>(R.id.fragment_message_rv)
        waitFor("both rows") { list.row("hi A") != null && list.row("hi from C") != null }
        list.row("hi A")!!.performClick()
        // The chat is started for a result, and the test later hands that result back to the home
        // screen itself.
        val asked = shadowOf(index).nextStartedActivityForResult.intent
        val chat = open(ChatActivity::class.java, asked)
        // C's unread text is counted beside Back, in a small badge.
        val (back, badge) = listOf(R.id.actionBack, R.id.badgeView).map { chat.findViewById<TextView>(it) }
        waitFor("the badge beside Back") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); badge.isShown && badge.width > 0 }
        // On-screen positions of Back and the badge: the badge must start at or past Back's right
        // edge, have its vertical centre within Back's height and be narrower than Back; e.g. with
        // Back at x 0 and 48 wide, the badge must start at 48 or more.
        val (at, to) = listOf(back, badge).map { IntArray(2).apply { it.getLocationOnScreen(this) } }
        assertEquals("1", badge.text.toString())
        assertTrue(to[0] >= at[0] + back.width && to[1] + badge.height / 2 in at[1]..at[1] + back.height && badge.width < back.width)
        // Text left in the input when Back is pressed becomes a draft, and the chat's result code
        // and intent are passed to the home screen.
        chat.findViewById<EditText>(R.id.chatInput).setText("see you")
        chat.onBackPressed()
        shadowOf(index).receiveResult(asked, shadowOf(chat).resultCode, shadowOf(chat).resultIntent)
        // The row then reads "[Draft] " followed by the typed text.
        waitFor("the draft on its row") { list.row("[Draft] see you") != null }
        list.row("[Draft] see you")!!.performClick()
        val again = open(ChatActivity::class.java, shadowOf(index).nextStartedActivityForResult.intent)
        // Reopening the chat from the draft row puts the text back in the input.
        assertEquals("see you", again.findViewById<EditText>(R.id.chatInput).text.toString())

        list.row("[Draft] see you")!!.performLongClick()
        choose(R.string.delete)
        choose(R.string.delete_conversation)
        confirmDialog()
        waitFor("the row to go") { list.row("[Draft] see you") == null }
        // Deleting the draft row must leave C's row in place, exactly once.
        assertEquals(1, list.rows().count { r -> r.texts().any { it.text.toString() == "hi from C" } })
    }

    @Test
    fun aRecalledTextIsWithdrawnOnTheFriendsSide() {
        val chat = openChat()
        // The server id is kept, because the withdrawal is matched by messageId.
        val id = chat.sent("oops")
        chat.bubbleMenu("oops", R.id.tvRecall)
        waitFor("B to get the withdrawal") { pendingFor(b, friendB.roomId).has("withdraw", "messageId", id) }
    }

    @Test
    fun aTextDeletedForEveryoneReachesTheFriendAndLeavesMyChat() {
        val chat = openChat()
        // Sent first so that the reopened chat has a row to wait for before the deleted text's
        // absence is checked.
        chat.sent("still here")
        val id = chat.sent("never mind")
        chat.bubbleMenu("never mind", R.id.tvDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 0, 0) } // delete for everyone
        // The delete must reach b under the deleted text's server id.
        waitFor("B to get the delete") { pendingFor(b, friendB.roomId).has("delete", "messageId", id) }
        waitFor("my copy to leave the chat") { chat.findViewById<RecyclerView>(R.id.chatRecyclerView).row("never mind") == null }
        // Opening the chat anew shows the delete was kept, not only removed from the screen.
        val again = openChat().findViewById<RecyclerView>(R.id.chatRecyclerView)
        waitFor("the chat to open again") { again.row("still here") != null }
        assertNull(again.row("never mind"))
    }

    @Test
    fun aTextDeletedForMeWhileAReplyComesInLeavesTheReply() {
        val chat = openChat()
        chat.sent("delete me")
        chat.bubbleMenu("delete me", R.id.tvDelete)
        // The delete dialog stays open while b's reply arrives; delete for me is picked only after
        // the reply is in the chat.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        val list = chat.findViewById<RecyclerView>(R.id.chatRecyclerView)
        textToA(b, friendB.roomId, "a reply")
        waitFor("the reply in the chat") { chat.chatAdapter.data.any { it.content == "a reply" } }
        ask.listView.let { it.performItemClick(it, 1, 0) } // delete for me
        waitFor("my text to leave the chat") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); list.row("delete me") == null }
        // Only the chosen text goes; the reply that came in meanwhile must still be listed.
        assertTrue(list.row("a reply") != null)
    }

    /** A third user, C, A's friend with a chat in A's recent list; answers C and that chat's room. */
    private fun friendC(): Pair<UserInfo, String> {
        val c = newUser("556")
        befriend(a, c)
        val roomC = roomOf(c)
        textToA(c, roomC, "hi from C")
        // Waits for a's local conversation for C, so the room is in a's recent list before
        // forwarding.
        waitFor("C's room in A's list") { ConversationDao.getConversation(roomC) != null }
        return c to roomC
    }

    /** On the forward screen the chat has just opened, picks the recent chat [roomId], does [beforeSending] there and sends. */
    private fun ChatActivity.forwardTo(roomId: String, beforeSending: ForwardLinkActivity.() -> Unit = {}) {
        // The forward screen is opened with the intent the chat started last.
        val forward = open(ForwardLinkActivity::class.java, shadowOf(this).nextStartedActivity)
        val recent = forward.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the recent chats") { recent.childCount > 0 }
        // Position of the room in the recent-chat adapter; if the room is missing this is -1, no
        // view holder is found and the !! below throws.
        val row = (recent.adapter as com.evnovik.im.adapter.RecentContactAdapter).data.indexOfFirst { it.roomId == roomId }
        // Scrolling and 50 ms of looper time let the row be bound before its view holder is
        // clicked.
        recent.scrollToPosition(row)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        recent.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // Runs with the forward screen as receiver, after the room is picked and before the
        // right-hand send button.
        forward.beforeSending()
        forward.getTextRightView()!!.performClick()
    }

    /** Sends [texts], turns multi-select on from the first bubble's menu, ticks their bubbles and presses [button]. */
    private fun ChatActivity.multiSelect(button: Int, vararg texts: String) {
        // Every text is sent and taken by the server before multi-select starts.
        texts.forEach { sent(it) }
        bubbleMenu(texts[0], R.id.tvMultiSelect)
        val list = findViewById<RecyclerView>(R.id.chatRecyclerView)
        // Each listed text's bubble is ticked through its cvSelect view.
        for (text in texts) list.row(text)!!.findViewById<View>(R.id.cvSelect).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The multi-select bar must show exactly forward, favorite and delete, in that order,
        // among its shown texts.
        assertEquals(listOf(R.string.forward, R.string.favorite, R.string.delete).map { getString(it) },
                findViewById<View>(R.id.llChatMulti).texts().filter { it.isShown }.map { it.text.toString() })
        findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aForwardedTextReachesTheChosenChat() {
        val (c, roomC) = friendC()
        val chat = openChat()
        chat.sent("pass it on")
        chat.bubbleMenu("pass it on", R.id.tvForward)
        chat.forwardTo(roomC)
        // The forwarded copy must be pending for C in C's room, with the same text.
        waitFor("C to get the forwarded text") { pendingFor(c, roomC).has("text", "content", "pass it on") }
    }

    @Test
    fun aChatPickedAgainFromTheSearchGetsTheForwardedTextOnce() {
        val (c, roomC) = friendC()
        val chat = openChat()
        chat.sent("only once")
        chat.bubbleMenu("only once", R.id.tvForward)
        lateinit var forward: ForwardLinkActivity
        chat.forwardTo(roomC) { // C, picked from the recent chats, is looked up by phone number and picked again
            forward = this
            findViewById<View>(R.id.ivSearchIcon).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            searchToolbar!!.editText.setText(c.mobile)
            supportFragmentManager.fragments.filterIsInstance<ForwardSearchFragement>().single().requireView()
                    .findViewById<RecyclerView>(R.id.recyclerView).row(c.mobile)!!.performClick()
        }
        // The forward screen closes once the send is done.
        waitFor("the forward screen to close") { forward.isFinishing }
        // Waits until every local copy with this text in C's room has sendState 1; only then is
        // the server's count of pending copies checked.
        waitFor("the server to take every copy") {
            DataSupport.where("roomid=? and content=?", roomC, "only once").find(ChatMessage::class.java).all { it.sendState == 1 }
        }
        // C's room was picked twice, yet exactly one copy may be pending for C.
        assertEquals(1, pendingFor(c, roomC).count { (it as JSONObject).getString("content") == "only once" })
    }

    @Test
    fun multiSelectedTextsAreDeletedFromTheChat() {
        val chat = openChat()
        // ivMultiChatDel deletes both ticked texts.
        chat.multiSelect(R.id.ivMultiChatDel, "first", "second")
        assertTrue(chat.chatAdapter.data.none { it.content == "first" || it.content == "second" })
        // Locally the two texts remain as rows in b's room marked isDelete=1; exactly those two
        // are so marked.
        assertEquals(2, DataSupport.where("roomid=? and isDelete=1", friendB.roomId).count(ChatMessage::class.java))
    }

    @Test
    fun twoTextsForwardedMergedReachTheChosenChatAsOneRecord() {
        val (c, roomC) = friendC()
        val chat = openChat()
        // After forward, the chat_record choice merges the texts into one record.
        chat.multiSelect(R.id.ivMultiChatForward, "one", "two")
        choose(R.string.chat_record)
        chat.forwardTo(roomC)
        var record: JSONObject? = null
        // The record is pending for C as one entry of type collection.
        waitFor("C to get the record") { record = pendingFor(c, roomC).firstOrNull { (it as JSONObject).getString("type") == "collection" } as JSONObject?; record != null }

        // The receiving side downloads the record's file and opens it in the record screen.
        val message = record!!.toJavaObject(ChatMessage::class.java)
        var file: String? = null
        DownloadFileJob(RuntimeEnvironment.getApplication()).downloadFile(message) { file = it.local_path }
        waitFor("the record's file") { file != null }
        // The record screen is opened with the downloaded file, C's room, the record's id and
        // measureInfo, as a message record.
        val screen = open(ChatCollectionActivity::class.java, ChatCollectionActivity.initIntent(RuntimeEnvironment.getApplication(),
                file!!, roomC, message.messageId, message.measureInfo, ChatCollectionActivity.MESSAGE_TYPE))
        val rows = screen.findViewById<RecyclerView>(R.id.rvCommonList)
        // Filtering the expected list means a failure shows which of the two texts is missing.
        assertEquals(listOf("one", "two"), listOf("one", "two").filter { rows.row(it) != null })
    }

    @Test
    fun theForwardChoiceIsShownAgainAfterTheScreenTurns() {
        // Built through the Robolectric controller so that recreate can be called on it.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.initIntent(RuntimeEnvironment.getApplication(), friendB)).setup()
        // Pressing forward with two texts ticked opens the dialog for choosing how to forward
        // them.
        chat.get().multiSelect(R.id.ivMultiChatForward, "one", "two")
        chat.recreate() // the system builds the chat and its open dialog again
        // After recreation, the dialog fragment tagged pickDialog must be a ChatMoreActionFragment
        // again.
        assertTrue(chat.get().supportFragmentManager.findFragmentByTag("pickDialog") is ChatMoreActionFragment)
    }

    @Test
    fun aFavoriteTextReachesTheServer() {
        // Storage permissions are granted before the favorite is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chat = openChat()
        // The favorite is matched on the server by this server id.
        val id = chat.sent("keep this")
        chat.bubbleMenu("keep this", R.id.tvFavorite)
        // Checked on the server as me(), by type text and the message's id.
        waitFor("the favorite on the server") {
            call(me(), "GET", "/single/chatFavoriteV1211").getJSONArray("data").has("text", "messageId", id)
        }
    }
}
