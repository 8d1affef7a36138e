/*
 * Robolectric tests that drive chat-history search, contact search, sharing in from another app,
 * published notices and favorites through the real screens, against a stub server started fresh
 * for each test. Each test seeds local rows with LitePal saves or posts data to the server with
 * call, opens an activity with open, and then polls with waitFor while the main looper advances,
 * because the screens load and search asynchronously. Results are read back from the intent a
 * screen started next, from the local database through DataSupport, or from the server. signIn
 * runs before every test, and the tests rely on the server and me it sets.
 */
package com.evnovik.im.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.signInApp
import com.evnovik.im.row
import com.evnovik.im.rows
import com.evnovik.im.nextIntent
import com.evnovik.im.texts
import com.evnovik.im.call
import com.evnovik.im.newUser
import com.evnovik.im.open
import com.evnovik.im.waitFor
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.message
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.fragment.HistorySearchFragment
import org.junit.Assert.assertEquals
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
import java.io.File
import java.time.Duration

/** Search, chat media and files, share-in, official notices and favorites, driven as a user does. */
@RunWith(AppTestRunner::class)
class MediaAndFavoritesTest {
    /**
     * Kept as a field because the notice test publishes through it; me is the caller for the
     * favorites requests sent straight to the server.
     */
    private lateinit var server: StubServer
    private lateinit var me: UserInfo

    /**
     * Runs before each test in this order: the server starts, then a user is created and the app
     * is signed in as that user.
     */
    @Before
    fun signIn() {
        server = StubServer.start()
        me = newUser("557")
        signInApp(me)
    }

    @Test
    fun pickingADayInChatHistoryOpensTheChatAtThatDay() {
        // The friend is saved locally and also passed as the friendInfo extra; the chat intent
        // checked below must carry it back under friendInfoList.
        val friend = FriendInfo().apply { friend_id = "f1"; roomId = "room-a"; showname = "Ann"; replaceSave() }
        // Stamped with the current time, so the message falls on today's date in the calendar
        // picked below.
        val sent = message("room-a", "m1", System.currentTimeMillis()).apply { isDelete = "0"; replaceSave() }
        val screen = open(SearchHistoryActivity::class.java,
            Intent().putExtra("roomId", "room-a").putExtra("type", 1).putExtra("friendInfo", friend))
        // Today's day of the month as text, e.g. the 7th gives "7"; only an enabled calendar cell
        // with that text is clicked, so a matching disabled cell is skipped.
        val today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH).toString()
        screen.findViewById<View>(R.id.cvCalendarView).texts().first { it.text == today && it.isEnabled }.performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        assertEquals("f1", (next.getSerializableExtra("friendInfoList") as FriendInfo).friend_id)
        // The chat is started with a MIN_TIMES..MAX_TIMES window, and the sent message's timestamp
        // must lie inside it; a missing extra reads as 0, which leaves the check nothing to match.
        assertTrue(sent.timestamp in next.getLongExtra(SearchHistoryActivity.MIN_TIMES, 0)..next.getLongExtra(SearchHistoryActivity.MAX_TIMES, 0))
    }

    @Test
    fun aKeywordSearchOfChatHistoryFindsTwoMessagesAndOpensTheTappedOne() {
        val friend = FriendInfo().apply { friend_id = "f2"; roomId = "room-k"; showname = "Kim"; replaceSave() }
        Conversation().apply { roomId = "room-k"; chatType = ConversationType.SINGLE_CHAT.value; name = "Kim"; timestamp = 1; replaceSave() }
        // Three messages with ids k0, k1 and k2, stamped one millisecond apart; two of them
        // contain "lunch at", and k2 is the one reading "lunch at two".
        listOf("lunch at one", "no thanks", "lunch at two").forEachIndexed { i, text -> message("room-k", "k$i", System.currentTimeMillis() + i).apply { content = text; replaceSave() } }
        val screen = open(SearchHistoryActivity::class.java,
            Intent().putExtra("roomId", "room-k").putExtra("type", 1).putExtra("friendInfo", friend))
        // The visibility assertion runs inside apply, so the test fails at the icon if it is
        // hidden rather than later at the missing search field.
        screen.findViewById<View>(R.id.ivSearchIcon).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        screen.searchToolbar!!.editText.setText("lunch")
        var found: RecyclerView? = null
        // Each poll advances the looper 50 ms so the delayed search can run, then looks for the
        // list inside the HistorySearchFragment, which may not exist yet; hence the chain of safe
        // calls.
        waitFor("two messages to be found") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // the search waits for typing to pause
            found = screen.supportFragmentManager.fragments.filterIsInstance<HistorySearchFragment>().firstOrNull()?.view?.findViewById(R.id.recyclerView)
            found?.rows()?.count { r -> r.texts().any { it.text.contains("lunch at") } } == 2
        }
        // Tapping the k2 row must start the chat with that message under the message extra.
        found!!.rows().first { r -> r.texts().any { it.text.contains("lunch at two") } }.performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component!!.className)
        assertEquals("k2", (next.getSerializableExtra("message") as ChatMessage).messageId)
    }

    @Test
    fun moreUnderTheContactsFoundListsThemAll() {
        // Five friends whose names share one prefix, so a single query matches them all.
        for (n in 1..5) FriendInfo().apply { friend_id = "f$n"; roomId = "room-$n"; showname = "Ann $n"; replaceSave() }
        val search = open(SearchActivity::class.java)
        val menu = search.tbNavigation.menu
        val later = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } // the screens wait before they search and show
        // The search menu item is only added later, so the query is set only once the item exists.
        waitFor("the search field") { later(); menu.findItem(R.id.menu_item_search) != null }
        (menu.findItem(R.id.menu_item_search).actionView as SearchView).setQuery("Ann", false)
        val found = search.findViewById<RecyclerView>(R.id.recyclerView)
        // The search screen shows a row labelled with the search_more string under the contacts it
        // finds; that row leads to the full list.
        waitFor("the contacts found") { later(); found.row(search.getString(R.string.search_more)) != null }
        found.row(search.getString(R.string.search_more))!!.performClick()
        // The intent the search screen started is replayed into SearchMoreActivity, and all five
        // friends must appear there.
        val list = open(SearchMoreActivity::class.java, search.nextIntent()).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("all five contacts") { later(); (1..5).all { list.row("Ann $it") != null } }
    }

    @Test
    fun aLinkSharedFromAnotherAppIsPostedToTheChosenGroup() {
        // A group and its conversation are saved so that the share screen has a chat to list.
        GroupInfo().apply { roomId = "g-share"; name = "Reading club"; replaceSave() }
        Conversation().apply { roomId = "g-share"; chatType = ConversationType.GROUP_CHAT.value; name = "Reading club"; timestamp = 1; replaceSave() }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "A good read").putExtra(Intent.EXTRA_TEXT, "Look: https://example.com/story")
        // The system share sheet finds the app by its manifest entry.
        assertEquals(ShareActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(share, 0)!!.activityInfo.name)
        // The share screen is opened with the same intent the system would deliver.
        val screen = open(ShareActivity::class.java, share)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the chats to show") { list.row("Reading club") != null }
        list.row("Reading club")!!.performClick()
        // tvRightButton confirms the picked chat.
        screen.findViewById<View>(R.id.tvRightButton).performClick()
        waitFor("the share to finish") { screen.isFinishing }
        // The first message stored for the group's room is the shared post; it must be of type
        // ARTICLE and hold both the subject and the shared text.
        val posted = DataSupport.where("roomid=?", "g-share").findFirst(ChatMessage::class.java)
        assertEquals(MessageType.ARTICLE.type, posted.type)
        assertTrue(posted.content.contains("https://example.com/story") && posted.content.contains("A good read"))
        // Once sharing is done, the share screen starts the home screen.
        assertEquals(IndexActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPublishedNoticeIsListedAndOpens() {
        // The nanoTime suffix keeps the title unique, so the row lookup cannot match a notice from
        // an earlier run.
        val title = "Maintenance " + System.nanoTime()
        // The notice is published on the server only, so the history screen has to fetch it to
        // list it.
        server.publishNotice(title, "<p>The service pauses at night.</p>")
        val screen = open(SystemNoticeHistoryActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the notice to show") { list.row(title) != null }
        list.row(title)!!.performClick()
        val next = shadowOf(screen).nextStartedActivity
        // The detail screen is opened with the intent the list started when its row was tapped.
        val detail = open(SystemNoticeDetailActivity::class.java, next)
        // The WebView is loaded through loadDataWithBaseURL; its HTML must arrive unchanged, and
        // the notice title becomes the screen title.
        waitFor("the notice text") { shadowOf(detail.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL != null }
        assertEquals("<p>The service pauses at night.</p>", shadowOf(detail.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data)
        assertEquals(title, detail.title.toString())
    }

    @Test
    fun favoritesSyncFromTheServerAndADeleteReachesIt() {
        // One text favorite from me is created on the server through the batch endpoint, before
        // the favorites screen opens.
        call(me, "POST", "/single/chatFavoriteV1211/batch",
            """{"favoriteReqs":[{"msgId":"fav-m1","type":"text","content":"Remember the milk","sender":"${me.id}","roomType":1,"isCryptoMessage":0}]}""")
        val screen = open(MyFavoriteActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the favorite to show") { list.row("Remember the milk") != null }
        // Besides showing the fetched favorite, the screen stores it, so exactly one
        // FavoriteRecord must exist locally.
        waitFor("the favorite to be kept") { DataSupport.count(FavoriteRecord::class.java) == 1 }
        list.row("Remember the milk")!!.performLongClick()
        // The long press opens an AlertDialog list; the click goes to item 1.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(null, 1, 1) // delete
        waitFor("the favorite to go") { list.row("Remember the milk") == null }
        // The delete must reach both the server, whose data array comes back empty, and the local
        // table.
        assertEquals(0, call(me, "GET", "/single/chatFavoriteV1211").getJSONArray("data").size)
        assertEquals(0, DataSupport.count(FavoriteRecord::class.java))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a phone does: a file that is no picture gives none
    fun aTallFavoritePictureWhoseFileDoesNotDecodeStillOpens() {
        // The file holds plain text, so decoding it as a picture yields nothing.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "tower.jpg").apply { writeText("no picture after all") }
        // measureInfo gives a 30 by 90 size, three times taller than wide; the record is saved
        // locally only.
        val record = FavoriteRecord().apply { messageId = "fav-tall"; type = MessageType.IMAGE.type; local_path = file.path; measureInfo = """{"width":30,"height":90}"""; save() }
        open(IndexActivity::class.java) // the home screen measures the screen that the picture is sized by
        val favorites = open(MyFavoriteActivity::class.java)
        // start is called on the favorites screen, so the intent it starts is read back from that
        // screen and opened.
        FavoriteImgDetailActivity.start(favorites, record)
        val screen = open(FavoriteImgDetailActivity::class.java, shadowOf(favorites).nextStartedActivity)
        // The test passes when the screen comes up titled Details even though its picture file
        // does not decode.
        assertEquals(screen.getString(R.string.Details), screen.title)
    }

    @Test
    fun bothFavoriteScreensOpenTheSearchThatFindsTwoAndOpensTheTappedOne() {
        // Three texts, two of which start with "Milk"; the query below is lowercase "milk", so
        // both matches are found only if the search ignores case.
        val texts = listOf("Milk for tea", "Bread", "Milk for cake")
        // All three go in one batch, with ids fav-0, fav-1 and fav-2.
        call(me, "POST", "/single/chatFavoriteV1211/batch", """{"favoriteReqs":[${texts.mapIndexed { i, text ->
            """{"msgId":"fav-$i","type":"text","content":"$text","sender":"${me.id}","roomType":1,"isCryptoMessage":0}""" }.joinToString(",")}]}""")
        val favorites = open(MyFavoriteActivity::class.java)
        waitFor("the favorites to show") { favorites.findViewById<RecyclerView>(R.id.recyclerView).row("Bread") != null }
        // The section screen is opened for the TEXT type only.
        val section = open(FavoriteSectionActivity::class.java, Intent().putExtra("section_type", MessageType.TEXT.type))
        waitFor("the section to show") { section.findViewById<RecyclerView>(R.id.recyclerView).row("Bread") != null }
        // Both screens must show the search icon and start FavoriteSearchActivity; searches holds
        // the two started intents in the order favorites, section.
        val searches = listOf(favorites, section).map { screen ->
            screen.findViewById<View>(R.id.ivSearchIcon).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
            screen.nextIntent().also { assertEquals(FavoriteSearchActivity::class.java.name, it.component!!.className) }
        }
        // Only the intent from the section screen, searches[1], is opened.
        val search = open(FavoriteSearchActivity::class.java, searches[1])
        waitFor("the search field") { search.tbNavigation.menu.findItem(R.id.menu_item_search) != null }
        (search.tbNavigation.menu.findItem(R.id.menu_item_search).actionView as SearchView).setQuery("milk", false)
        val found = search.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("two favorites to be found") { found.row("Milk for tea") != null && found.row("Milk for cake") != null }
        found.row("Milk for cake")!!.performClick()
        // The intent for the tapped result carries its FavoriteRecord under favorite_record.
        assertEquals("Milk for cake", (search.nextIntent().getSerializableExtra("favorite_record") as FavoriteRecord).content)
    }
}
