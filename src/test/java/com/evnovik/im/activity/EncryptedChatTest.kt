/*
 * Drives the app's end-to-end encrypted chats under Robolectric against a stub server, acting as
 * each side by switching the active LitePal database between my user and a friend's. meWithFriends
 * registers the users, befriends them, signs me in and saves the friend list. device selects a
 * user's database and uploads that user's keys. heldFor polls the server's offline queue and
 * checks that the stored content is not the plain text. readOn switches to a friend's database to
 * decrypt with a Signal session cipher, then always restores mine, so every step after it runs as
 * me again.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONObject
import com.google.gson.Gson
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.send
import com.evnovik.im.sendAs
import com.evnovik.im.startSocket
import com.evnovik.im.uploadKeys
import com.evnovik.im.nextIntent
import com.evnovik.im.row
import com.evnovik.im.rows
import com.evnovik.im.texts
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.signal.crypto.SignalWrapper
import com.evnovik.im.common.signal.storage.SignalProtocolStoreImpl
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.common.utils.CryptoUtils
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.model.ChatPartner
import com.evnovik.im.core.model.AesFileModel
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.call
import com.evnovik.im.confirmDialog
import com.evnovik.im.download
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.newUser
import com.evnovik.im.open
import com.evnovik.im.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.LitePalDB
import org.litepal.crud.DataSupport
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.UUID

/** End-to-end encrypted chats: my app against friends whose devices hold their own Signal keys. */
@RunWith(AppTestRunner::class)
class EncryptedChatTest {
    /**
     * Read from Robolectric on each access rather than cached, so it is always the current test's
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by meWithFriends; readOn and heldFor callers use it, so every test must call
     * meWithFriends before them.
     */
    private lateinit var me: UserInfo

    /**
     * Runs before each test: the stub server, the app context and LitePal must all be ready before
     * any user is created or any database row is saved.
     */
    @Before
    fun start() {
        StubServer.start()
        AppContextWrapper.init(app)
        LitePal.initialize(app)
    }

    /**
     * Stops the socket that startSocket opened, so it does not carry into the next test.
     */
    @After
    fun closeSocket() = SocketHelper.stop()

    /** Makes [who]'s device current: its own database, with Signal keys made and uploaded as at sign-in. */
    private fun device(who: UserInfo) {
        // Makes the database named after the user id the active one, so the key store that
        // uploadKeys fills lands in that user's storage.
        LitePal.use(LitePalDB.fromDefault(who.id))
        uploadKeys(who)
    }

    /** Me, signed in on the app, with [count] friends who have keys of their own and [keyless] who have none. */
    private fun meWithFriends(count: Int, keyless: Int = 0): List<UserInfo> {
        // Creates count + keyless users; for example, count = 1 and keyless = 1 gives two users,
        // of which only index 0 gets keys.
        val friends = (1..count + keyless).map { newUser("57$it") }
        // Only indices below count get device(), so keyless friends never upload keys; each device
        // call also leaves that friend's database active until device(me) runs.
        friends.forEachIndexed { i, f -> call(f, "PUT", "/user_netty/privacy-setting", """{"type":1,"switchFlag":false}"""); if (i < count) device(f) }
        me = newUser("570")
        // Sends one friend request from me to each friend, keyless ones included.
        friends.forEach { call(me, "POST", "/friend_netty/addFriend", """{"receiver":"${it.id}","source":0}""") }
        AppSharePre.setPersonalInfo(me)
        // Stores my profile and starts the app session as a sign-in would, before my own keys are
        // made.
        MyApplication.getInstants().initGo(me)
        // Runs last so that my database is the active one for the rest of the test.
        device(me)
        // Saves the server's friend list into my database; the tests look friends up there by
        // friend_id.
        ChatInterface.getFriendListSynchronize()!!.forEach { it.save() }
        return friends
    }

    /** The friend rows of a picker's list. */
    private fun Activity.friendRows() =
        findViewById<IndexableLayout>(R.id.indexLayout).recyclerView.rows().filter { it.findViewById<View>(R.id.tvContactName) != null }

    /**
     * Reads the cryptoRoomId from the friend row that meWithFriends saved in my database.
     */
    private fun secretRoomWith(friend: UserInfo) = DataSupport.where("friend_id=?", friend.id).findFirst(FriendInfo::class.java).cryptoRoomId

    /** The first message the server holds for [who] in [room], which must not be readable there. */
    private fun heldFor(who: UserInfo, room: String, plain: String): JSONObject {
        // Filled by the polling block; it stays null until the server returns at least one message
        // for the room.
        var held: JSONObject? = null
        // Polls the offline queue for the room and takes its first entry; the loop ends as soon as
        // that entry exists.
        waitFor("the server to hold a message for ${who.id}") {
            held = call(who, "GET", "/single_netty/getOfflineMsgV129?roomId=$room").getJSONArray("data").firstOrNull() as JSONObject?; held != null
        }
        // The stored content must differ from what was typed, and the message must carry
        // isCryptoMessage 1.
        assertNotEquals(plain, held!!.getString("content"))
        assertEquals(1, held!!.getIntValue("isCryptoMessage"))
        return held!!
    }

    /** [who]'s device, with its own database and keys, reads a message from me; [then] runs on it too. */
    private fun <T> readOn(who: UserInfo, m: JSONObject, then: (String, SessionCipher) -> T): T {
        // The friend's database holds the friend's Signal keys and sessions, so it must be active
        // before the store is built.
        LitePal.use(LitePalDB.fromDefault(who.id))
        try {
            // Builds the session with me at device id 1, the same address the other tests use for
            // every user.
            val cipher = SignalWrapper.createSessionCipher(SignalProtocolStoreImpl(app, who.id.toLong()), SignalProtocolAddress(me.id, 1))
            // Decrypts with the message's cryptoType and passes both the plain text and the cipher
            // on, so the caller can encrypt a reply in the same session.
            return then(SignalWrapper.decrypt(cipher, m.getString("content"), m.getIntValue("cryptoType")), cipher)
        } finally {
            // Restores my database even when decryption or the caller's block throws, so later
            // database reads still see my rows.
            LitePal.use(LitePalDB.fromDefault(me.id))
        }
    }

    @Test
    fun aSecretChatMessageIsReadOnlyByTheFriendAndTheAnswerByMe() {
        // Uses one friend with keys; startSocket comes before opening the picker.
        val b = meWithFriends(1)[0]
        startSocket()
        // Opens the secret chat through the crypto friend picker, whose row click starts the chat
        // intent that nextIntent returns.
        val list = open(CryptoFriendListActivity::class.java)
        waitFor("the friend to be listed") { list.friendRows().size == 1 }
        list.friendRows()[0].performClick()
        open(ChatActivity::class.java, list.nextIntent()).send("only for B")

        // The secret room is separate from the plain roomId of the same friend.
        val room = secretRoomWith(b)
        // B decrypts my message and returns a ciphertext that it encrypted with that same cipher.
        val reply = readOn(b, heldFor(b, room, "only for B")) { text, cipher ->
            assertEquals("only for B", text)
            SignalWrapper.encrypt(cipher, "only for A") // B answers in the same session
        }
        // B's reply goes out with the ciphertext's type as cryptoType, its serialized bytes in
        // Base64 as content, and a fresh backId.
        sendAs(b, """{"receiver":"${me.id}","roomId":"$room","type":"text","isCryptoMessage":1,"cryptoType":${reply.type},""" +
                """"content":"${Base64.encodeBytes(reply.serialize())}","backId":"${UUID.randomUUID()}"}""")
        // Passes only once my app has decrypted B's reply and stored it as plain text under B's
        // id.
        waitFor("my app to read B's answer") {
            DataSupport.where("roomId=? and sender=?", room, b.id).find(ChatMessage::class.java).any { it.content == "only for A" }
        }
    }

    @Test
    fun theLockInAPlainChatSwitchesItToTheSecretRoom() { // from an open chat
        // Starts from the plain chat with B rather than from the crypto picker.
        val b = meWithFriends(1)[0]
        startSocket()
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(app, DataSupport.where("friend_id=?", b.id).findFirst(FriendInfo::class.java)))
        chat.tbNavigation.showOverflowMenu() // the lock is named in the toolbar's overflow menu
        // Waits until the overflow popup shows the encryption_room title before the item is
        // clicked.
        waitFor("the lock's title") { shadowOf(app).latestPopupWindow?.contentView?.texts()?.any { it.text == chat.getString(R.string.encryption_room) } == true }
        // Clicking the lock item switches the open chat, so the next send goes to the secret room.
        shadowOf(chat).clickMenuItem(R.id.menu_item_crypto)
        chat.send("now secret")
        // B can read what was sent after the switch, and it is held in the secret room.
        assertEquals("now secret", readOn(b, heldFor(b, secretRoomWith(b), "now secret")) { text, _ -> text })
    }

    @Test
    fun clearingASecretChatFromTheProfileLeavesItsNoticesInTheSecretRoomOnly() { // clear history
        // No socket is opened here; the clear runs against the local database.
        val b = meWithFriends(1)[0]
        val list = open(CryptoFriendListActivity::class.java)
        waitFor("the friend to be listed") { list.friendRows().size == 1 }
        list.friendRows()[0].performClick()
        // Takes the intent that the row click started; only the click's side effects are needed.
        list.nextIntent()
        // The flag is set only on this in-memory copy, which is what the profile screen receives.
        val friend = DataSupport.where("friend_id=?", b.id).findFirst(FriendInfo::class.java).apply { isEncrypted = true }
        open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(app, friend)).findViewById<View>(R.id.friend_info_ll_clear).performClick()
        confirmDialog()
        // Counts crypto system notices that are not deleted (isDelete "0") in the given room.
        fun notices(room: String) = DataSupport.where("roomId=? and operType=? and isDelete=?", room, SystemPushStatus.crypto.type, "0").count(ChatMessage::class.java)
        // After clearing, crypto notices remain in the secret room while the plain room has none.
        assertTrue(notices(friend.cryptoRoomId) > 0)
        assertEquals(0, notices(friend.roomId))
    }

    @Test
    fun aPictureInTheSecretRoomIsStoredEncryptedAndOpensWithTheKeyInTheMessage() { // attachments
        val b = meWithFriends(1)[0]
        startSocket()
        // Storage permissions are granted before the album button is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowBitmapFactory.setAllowInvalidImageData(true) // the host decodes no real picture
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(app, DataSupport.where("friend_id=?", b.id).findFirst(FriendInfo::class.java)))
        shadowOf(chat).clickMenuItem(R.id.menu_item_crypto)
        chat.findViewById<View>(R.id.ivChatAlbum).performClick()
        // The picture is a text file, which the allowed invalid image data lets through.
        val picture = File(chat.filesDir, "beach.jpg").apply { writeText("the beach at noon") }
        // Hands the album's pick back as a FileProvider uri to the written file.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(FileProvider.getUriForFile(chat, chat.packageName + ".fileProvider", picture)))

        // The held message's content must not be the file name.
        val m = heldFor(b, secretRoomWith(b), picture.name)
        assertEquals("image", m.getString("type"))
        // The bytes the server stores, fetched as B's app does, are not the picture's ...
        val stored = download(m.getString("sourceId"))
        assertFalse(stored.contentEquals(picture.readBytes()))
        // ... but open with the key that only B's Signal session reads from the message.
        val (key, back) = readOn(b, m.fluentPut("content", m.getString("fileKey"))) { text, cipher -> text.split(",") to List(2) { SignalWrapper.encrypt(cipher, text) } }
        // The two key parts build the AesFileModel that turns the stored bytes back into the
        // original picture.
        assertArrayEquals(picture.readBytes(), CryptoUtils.decrypt(stored, AesFileModel(key[0], key[1])))

        // B's phone sends the picture back, and a video with it as its first frame, the key encrypted for me each time:
        // my app fetches the picture and the frame as they arrive, and shows them.
        val frame = """{"width":100,"height":100,"frameUrl":"${UpDownloadInterface.getImageUrl(m.getString("sourceId"))}"}"""
        // Pairs each ciphertext with a type: the first resends the image with its original
        // measureInfo, the second goes as a video with the frame. The same m is changed in place
        // and sent each time, keeping its sourceId.
        back.zip(listOf("image" to m.getString("measureInfo"), "video" to frame)).forEach { (k, t) ->
            sendAs(b, m.fluentPut("receiver", me.id).fluentPut("fileKey", Base64.encodeBytes(k.serialize())).fluentPut("cryptoType", k.type).fluentPut("type", t.first)
                    .fluentPut("measureInfo", t.second).fluentPut("content", "[${t.first}]").fluentPut("backId", "${UUID.randomUUID()}").toJSONString())
        }
        // Two of B's stored messages must have an image_path whose bytes equal the picture: the
        // image and the frame.
        waitFor("B's picture and frame fetched", 30) {
            DataSupport.where("sender=?", b.id).find(ChatMessage::class.java).count { it.image_path?.let { File(it).readBytes().contentEquals(picture.readBytes()) } == true } == 2
        }
        // The fetch's row updates reach the list on the main looper after the database holds the files.
        fun rows() = chat.findViewById<RecyclerView>(R.id.chatRecyclerView).rows().filter { it.findViewById<View>(R.id.thumbnailView) != null }
        // Three thumbnails are expected, my sent picture and B's two, and none of them may still
        // show a spinner.
        waitFor("three pictures without a spinner") { rows().let { r -> r.size == 3 && r.none { it.findViewById<View>(R.id.pb).isShown } } }
        val rows = rows()
        // Picks the one row with a logoView whose video cover is hidden; single throws unless
        // exactly one row matches.
        rows.single { it.findViewById<View>(R.id.logoView) != null && !it.findViewById<View>(R.id.ivVideoCover).isShown }.findViewById<View>(R.id.thumbnailView).performClick()
        // The thumbnail click starts PreviewActivity, which opens from the recorded intent.
        val preview = open(PreviewActivity::class.java, shadowOf(chat).nextStartedActivity)
        waitFor("B's picture in the preview") { preview.findViewById<ImageView>(R.id.ivPhotoView)?.drawable != null }
    }

    @Test
    fun aTenSecondMessageExpiresOnBothSidesTenSecondsAfterItIsRead() { // disappearing messages
        val b = meWithFriends(1)[0]
        startSocket()
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(app, DataSupport.where("friend_id=?", b.id).findFirst(FriendInfo::class.java)))
        // The timer control carries its word in the secret chat only.
        val words = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            chat.findViewById<View>(R.id.other_items).texts().filter { it.isShown && it.width > 0 }.map { it.text.toString() } }
        // The plain chat's bar shows the album word but not the timer word.
        waitFor("the plain chat's bar") { chat.getString(R.string.album) in words() }
        assertFalse(chat.getString(R.string.timer_wheel) in words())
        shadowOf(chat).clickMenuItem(R.id.menu_item_crypto)
        waitFor("the timer's word") { chat.getString(R.string.timer_wheel) in words() }
        chat.findViewById<View>(R.id.ivTimerWheel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, 2, 2) } // 10 seconds
        chat.send("gone soon")
        val room = secretRoomWith(b)
        val mine = heldFor(b, room, "gone soon")
        // The 10-second choice reaches the server as fd 10000.
        assertEquals(10000, mine.getIntValue("fd"))
        // B's device reads it and says so, then sends a 10-second message of its own, which I read in the open chat.
        val reply = readOn(b, mine) { _, cipher -> SignalWrapper.encrypt(cipher, "gone too") }
        // B's read receipt is a system message whose content is a JSON array holding my message's
        // backId.
        sendAs(b, """{"receiver":"${me.id}","roomId":"$room","type":"system","operType":"read",""" +
                """"content":"[\"${mine.getString("backId")}\"]","backId":"${UUID.randomUUID()}"}""")
        // B's message carries fd 10000 and ft 1 like mine.
        sendAs(b, """{"receiver":"${me.id}","roomId":"$room","type":"text","isCryptoMessage":1,"cryptoType":${reply.type},"fd":10000,"ft":1,""" +
                """"content":"${Base64.encodeBytes(reply.serialize())}","backId":"${UUID.randomUUID()}"}""")
        val list = chat.findViewById<RecyclerView>(R.id.chatRecyclerView)
        fun shown(text: String) = list.rows().count { r -> r.texts().any { it.text.toString() == text } }
        // Each text must appear once, and exactly two rows must show a visible timer.
        waitFor("both messages to count down") {
            shown("gone soon") + shown("gone too") == 2 && list.rows().count { it.findViewById<View>(R.id.tvTimer)?.isShown == true } == 2
        }
        // Each poll advances the main looper 100 ms, so the countdown runs while waitFor waits.
        waitFor("both messages to expire", 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shown(chat.getString(R.string.this_message_expired)) == 2
        }
        // Once expired, neither original text is shown anywhere in the list.
        assertEquals(0, shown("gone soon") + shown("gone too"))
    }

    @Test
    fun aTenSecondMessageReadWhenItsSecretChatOpensExpiresTenSecondsLater() { // read on opening the chat
        val b = meWithFriends(1)[0]
        startSocket()
        // The room is read before any message exists in it.
        val room = secretRoomWith(b)
        // B's device starts a secret session with my published keys and sends a 10-second message; my chat is closed.
        val keys = call(b, "GET", "/single_netty/beforeEndToEndChat?oppositeId=${me.id}").getJSONObject("data")
        // B's database must be active so the store holds B's session.
        LitePal.use(LitePalDB.fromDefault(b.id))
        val store = SignalProtocolStoreImpl(app, b.id.toLong())
        // Converts the fastjson key data to a ChatPartner with Gson and starts B's session with my
        // address.
        SignalWrapper.initSession(store, Gson().fromJson(keys.toJSONString(), ChatPartner::class.java), SignalProtocolAddress(me.id, 1))
        val hers = SignalWrapper.encrypt(SignalWrapper.createSessionCipher(store, SignalProtocolAddress(me.id, 1)), "read on opening")
        // Switches back to my database before waiting on my own rows.
        LitePal.use(LitePalDB.fromDefault(me.id))
        val backId = UUID.randomUUID().toString()
        sendAs(b, """{"receiver":"${me.id}","roomId":"$room","type":"text","isCryptoMessage":1,"cryptoType":${hers.type},"fd":10000,"ft":1,""" +
                """"content":"${Base64.encodeBytes(hers.serialize())}","backId":"$backId"}""")
        // Waits until my app has stored B's message, matched by its backId, while no chat screen
        // is open.
        waitFor("my app to take B's message") { DataSupport.where("roomId=? and backId=?", room, backId).findFirst(ChatMessage::class.java) != null }
        // The Chat tab is opened first so its row can be checked after the message expires.
        val tab = open(IndexActivity::class.java).findViewById<RecyclerView>(R.id.fragment_message_rv) // the Chat tab, under the chat
        // I open the secret chat from the crypto menu's friend list: the message counts down, expires, and B's device hears I read it.
        val list = open(CryptoFriendListActivity::class.java)
        waitFor("the friend to be listed") { list.friendRows().size == 1 }
        list.friendRows()[0].performClick()
        val chat = open(ChatActivity::class.java, list.nextIntent())
        val rows = chat.findViewById<RecyclerView>(R.id.chatRecyclerView)
        // The countdown starts only once the chat is opened and the message is read.
        waitFor("the message to count down") { rows.row("read on opening")?.findViewById<View>(R.id.tvTimer)?.isShown == true }
        waitFor("the message to expire", 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rows.row(chat.getString(R.string.this_message_expired)) != null
        }
        // The tab's row shows the expired text too.
        waitFor("the Chat tab's row to read expired") { tab.row(chat.getString(R.string.this_message_expired)) != null }
        // B's offline queue must contain a message whose content includes the backId, which is my
        // read receipt.
        waitFor("B's device to be told I read it") {
            call(b, "GET", "/single_netty/getOfflineMsgV129?roomId=$room").getJSONArray("data").any { (it as JSONObject).getString("content")?.contains(backId) == true }
        }
    }

    @Test
    fun aSecretMessageToAFriendWithoutKeysFailsAndIsNotSent() { // no keys to be had
        // The only friend is keyless, so no keys can be fetched for the secret session.
        val b = meWithFriends(0, keyless = 1)[0]
        startSocket()
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(app, DataSupport.where("friend_id=?", b.id).findFirst(FriendInfo::class.java)))
        shadowOf(chat).clickMenuItem(R.id.menu_item_crypto)
        chat.send("nobody can read")
        val room = secretRoomWith(b)
        waitFor("the message to be marked failed") {
            // Waits for the stored message to reach sendState 2.
            DataSupport.where("roomId=? and content=?", room, "nobody can read").findFirst(ChatMessage::class.java)?.sendState == 2
        }
        // The server holds nothing for B in the secret room.
        assertEquals(0, call(b, "GET", "/single_netty/getOfflineMsgV129?roomId=$room").getJSONArray("data").size)
    }

    @Test
    fun anEncryptedGroupHoldsSessionsWithEveryMember() {
        // Two friends with keys, the number the group picker needs.
        val friends = meWithFriends(2)
        val picker = open(CryptoGroupListActivity::class.java)
        waitFor("the friends to be listed") { picker.friendRows().size == 2 }
        picker.friendRows().forEach { it.performClick() }
        // Confirming the selection creates the group.
        picker.findViewById<View>(R.id.tvRightButton).performClick()

        // The created group travels in the next intent's extra.
        val group = picker.nextIntent().getSerializableExtra("groupInfoList") as GroupInfo
        assertEquals(1, group.isEncryptGroup)
        // Finds the server's record for the new group by roomId; first throws if it is missing.
        val listed = call(me, "GET", "/group_netty/getGroupList").getJSONArray("data").map { it as JSONObject }.first { it.getString("roomId") == group.roomId }
        assertEquals(1, listed.getIntValue("isEncrypt"))
        // Each member's published keys were fetched and a Signal session set up with them.
        for (f in friends) assertTrue(MyApplication.getInstants().myStore.containsSession(SignalProtocolAddress(f.id, 1)))
        // The crypto tips are stored under a millisecond id, so tips made in one millisecond share a row.
        assertTrue(DataSupport.where("roomId=? and operType=?", group.roomId, SystemPushStatus.crypto.type).count(ChatMessage::class.java) >= 1)
    }

    @Test
    fun theGroupPickerListsOnlyFriendsWithKeysAndWantsTwo() { // its rules
        // One friend with keys and one without.
        meWithFriends(1, keyless = 1)
        val picker = open(CryptoGroupListActivity::class.java)
        waitFor("the friends to be listed") { picker.friendRows().isNotEmpty() }
        // Only the friend with keys is listed.
        assertEquals(1, picker.friendRows().size)
        picker.friendRows()[0].performClick()
        picker.findViewById<View>(R.id.tvRightButton).performClick()
        // A single selection is refused with the toast asking for at least two friends.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == picker.getString(R.string.please_select_least_two_friends) }
        // No screen is started and no group exists on the server after the refusal.
        assertNull(shadowOf(picker).nextStartedActivity)
        assertEquals(0, call(me, "GET", "/group_netty/getGroupList").getJSONArray("data").size)
    }
}
