/*
 * Drives the signed-in user's profile and settings screens through their views, then checks the
 * outcome in the JSON that `call` returns from the app's endpoints and, where the app keeps a
 * copy, in local storage such as AppSharePre, the DAOs and shared preferences. `signIn` runs
 * before every test: it starts a StubServer and signs in a fresh user `me`, so each test begins
 * from a new account. Screens are opened with `open`. A screen that one leads to is taken from the
 * Robolectric shadow's next started intent and opened in turn, and results are passed back by hand
 * with `receiveResult`. AlbumProvider and PhoneBook answer the media store and contacts requests
 * that the album and invite tests need.
 */
package com.evnovik.im.activity

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.AppTestRunner
import com.evnovik.im.R
import com.evnovik.im.signInApp
import com.evnovik.im.befriend
import com.evnovik.im.call
import com.evnovik.im.confirmDialog
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.SharedDataTool
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.PrivacyDao
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.newUser
import com.evnovik.im.nextIntent
import com.evnovik.im.open
import com.evnovik.im.type
import com.evnovik.im.qrText
import com.evnovik.im.waitFor
import com.evnovik.im.toolbarItem
import com.evnovik.im.texts
import com.evnovik.im.fragment.MineFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.yalantis.ucrop.UCrop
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File

/** Profile and settings screens driven as a user does, against the server stand-in. */
@RunWith(AppTestRunner::class)
class ProfileSettingsTest {
    /**
     * Replaced in signIn before each test; tests use it to publish app versions and to read the
     * feedback it received.
     */
    private lateinit var server: StubServer
    /**
     * The account every test acts as; its id, uid and mobile appear in the assertions.
     */
    private lateinit var me: UserInfo

    /**
     * Starts the server before the user is created and signed in, so both steps act on the new
     * instance.
     */
    @Before
    fun signIn() {
        server = StubServer.start()
        me = newUser("555")
        signInApp(me)
    }

    /**
     * Reads `me`'s profile back through getUserInfo. Its `data` object is where the tests look for
     * sex, region, introduce, name, uid and avatar.
     */
    private fun profile() = call(me, "GET", "/user_netty/getUserInfo").getJSONObject("data")

    /**
     * Null when no dialog has been shown; the cast throws if the latest dialog is not an androidx
     * AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun confirm() = latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * The tests use this view as the submit or save action on each screen they drive.
     */
    private fun Activity.rightButton(): TextView = findViewById(R.id.tvRightButton)

    @Test
    fun sexRegionAndIntroduceAreEditedFromMyProfile() {
        // The profile screen stays open for the whole test. Each editor is opened from the intent
        // the profile started, and its result is handed back by hand, because Robolectric does not
        // route results between activities on its own.
        val info = open(PersonInfoActivity::class.java)
        // One edit round: click the row, open the editor it started for a result, let `act` fill
        // it in, wait for it to finish, then pass its result code and intent back to `info` so
        // that the profile labels update.
        fun <T : Activity> edit(row: Int, editor: Class<T>, act: (T) -> Unit) {
            info.findViewById<View>(row).performClick()
            val started = shadowOf(info).nextStartedActivityForResult
            val screen = open(editor, started.intent)
            act(screen)
            waitFor("the ${editor.simpleName} answer") { screen.isFinishing }
            shadowOf(info).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        // Picking the woman option is expected to store sex as "1" on the server and to show
        // R.string.female on the profile.
        edit(R.id.info_ll_sex, AlertSexActivity::class.java) { it.findViewById<View>(R.id.flWoman).performClick() }
        edit(R.id.info_ll_region, AlertInfoActivity::class.java) { it.type(R.id.alert_info_cet_input, "Lisbon"); it.rightButton().performClick() }
        edit(R.id.info_ll_introduce, AlertInfoActivity::class.java) { it.type(R.id.alert_info_cet_input, "Hello there"); it.rightButton().performClick() }
        // This local `server` shadows the field: it holds the profile JSON, not the StubServer.
        val server = profile()
        assertEquals(listOf("1", "Lisbon", "Hello there"), listOf("sex", "region", "introduce").map { server.getString(it) })
        assertEquals(listOf(info.getString(R.string.female), "Lisbon", "Hello there"),
            listOf(R.id.info_tv_sex, R.id.info_tv_region, R.id.info_tv_introduce).map { info.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun feedbackReachesTheServer() {
        val screen = open(FeedbackActivity::class.java)
        // The first submit has an empty field, so the screen must stay open.
        screen.findViewById<View>(R.id.feedback_bt_submit).performClick()
        assertFalse("empty feedback is not sent", screen.isFinishing)
        screen.findViewById<EditText>(R.id.feedback_et_input).setText("The call button is hard to find")
        screen.findViewById<View>(R.id.feedback_bt_submit).performClick()
        waitFor("the feedback to be sent") { screen.isFinishing }
        // Feedback is matched by both its text and `me.id`, so the sent entry must carry the
        // sender's id.
        assertTrue(server.feedback().any { it.contains("The call button is hard to find") && it.contains(me.id) })
    }

    @Test
    fun termsAndPrivacyTextsComeFromTheApp() {
        // localPath names the text file that ClauseActivity shows. Only the opening words of each
        // text are checked.
        val terms = open(ClauseActivity::class.java, Intent().putExtra("localPath", "tiaokuan.txt"))
        assertTrue(terms.findViewById<TextView>(R.id.clause_tv_content).text.startsWith("Terms of Service"))
        val privacy = open(ClauseActivity::class.java, Intent().putExtra("localPath", "yinsi.txt"))
        assertTrue(privacy.findViewById<TextView>(R.id.clause_tv_content).text.startsWith("Privacy Policy"))
    }

    @Test
    fun hiddenChatPasswordNeedsSixCharacters() {
        val screen = open(CryptoSettingActivity::class.java)
        screen.findViewById<View>(R.id.togglePassword).performClick()
        val password = screen.findViewById<EditText>(R.id.etPassword)
        // Five characters keep the right button disabled and six enable it, so six is the minimum
        // length.
        password.setText("12345")
        assertFalse(screen.rightButton().isEnabled)
        password.setText("123456")
        assertTrue(screen.rightButton().isEnabled)
        screen.rightButton().performClick()
        assertTrue(screen.isFinishing)
        // The result is read from the local CryptoSettingDao record, not from the server. Both the
        // password and settingFlag must be stored.
        val record = CryptoSettingDao.getRecord()
        assertEquals("123456", record.password)
        assertTrue(record.settingFlag)
    }

    @Test
    fun nameIsSavedOnTheServerAndLocally() {
        // `type` 2 opens AlertInfoActivity as the name editor. The same screen also edits region
        // and introduce when opened from the profile rows.
        val screen = open(AlertInfoActivity::class.java, Intent().putExtra("type", 2))
        // Whitespace only counts as blank, so the screen must not finish.
        screen.findViewById<EditText>(R.id.alert_info_cet_input).setText("   ")
        screen.rightButton().performClick()
        assertFalse("blank text is not sent", screen.isFinishing)
        screen.findViewById<EditText>(R.id.alert_info_cet_input).setText("Ann Lee")
        screen.rightButton().performClick()
        waitFor("the name to be saved") { screen.isFinishing }
        assertEquals("Ann Lee", profile().getString("name"))
        // The name is kept in two places: the server profile and AppSharePre's personal info.
        assertEquals("Ann Lee", AppSharePre.getPersonalInfo().name)
    }

    @Test
    fun checkUpdateOffersANewerVersionOnly() {
        val screen = open(AboutUsActivity::class.java)
        screen.findViewById<View>(R.id.llContactUpdate).performClick()
        // Idle, sleep, idle: the first pass runs the posted click work, the pause gives the
        // background check time to answer, and the second pass runs its callback. Only then does a
        // missing dialog mean that no update was offered.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("no dialog for the same version", ShadowDialog.getLatestDialog() == null)
        // Version code 30 is higher than the one just checked, so a dialog must appear and its
        // message must carry the release notes.
        server.publishVersion(30, "1.6.0", 1, "Faster sync", "https://api.example/file/app-1.6.0")
        try {
            screen.findViewById<View>(R.id.llContactUpdate).performClick()
            waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Faster sync"))
        } finally {
            // Puts back version 29, the version the first check treated as current, so that later
            // tests get no update dialog.
            server.publishVersion(29, "1.5.1", 0, "", null)
        }
    }

    @Test
    fun chosenLanguageIsKeptAndTheAppRestartsAtLoginInIt() {
        val screen = open(LanguageActivity::class.java)
        // Choosing simplified Chinese must store "zh_simple" under "language" and start
        // LoginActivity.
        screen.findViewById<View>(R.id.flSimplifiedChinese).performClick()
        assertEquals("zh_simple", SharedDataTool.getString(screen, "language", "other"))
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // A second open must show the tick on Chinese and the title in the chosen language, so the
        // choice is applied when the screen starts.
        val again = open(LanguageActivity::class.java)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ivChinese).visibility)
        assertEquals("语言", again.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun photoAutoSaveOffStaysOffAfterReopening() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // a screen the manifest lists
        val general = open(GeneralActivity::class.java)
        // The row has no id to find it by, so the window's text views are searched for the one
        // titled photos_videos_files. `single` fails if none or several match.
        general.window.decorView.texts().single { it.text == general.getString(R.string.photos_videos_files) }.performClick()
        val screen = open(DownloadSettingActivity::class.java, general.nextIntent())
        // Auto-save starts on and one click turns it off. A newly opened screen must then read the
        // stored off state.
        assertTrue(screen.findViewById<CompoundButton>(R.id.swPhotoAutoSave).isChecked)
        screen.findViewById<View>(R.id.swPhotoAutoSave).performClick()
        assertFalse(open(DownloadSettingActivity::class.java).findViewById<CompoundButton>(R.id.swPhotoAutoSave).isChecked)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myQrCodeShowsMyIdAndIsShared() {
        val index = open(IndexActivity::class.java)
        // Selecting the Me tab by id. The fragment may be added later, which is why the next line
        // waits for it.
        index.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_mine
        waitFor("the Me tab") { index.supportFragmentManager.fragments.any { it is MineFragment } }
        // The QR item is looked up in the fragment's own toolbar view, not in the activity's menu.
        val item = index.supportFragmentManager.fragments.first { it is MineFragment }.requireView().toolbarItem(R.id.item_qr_code)
        assertEquals(index.getString(R.string.my_qr_code), item.text.toString()) // its title, not a bare circle
        item.performClick()
        val screen = open(MyQRCodeActivity::class.java, index.nextIntent())
        waitFor("the code to be drawn") { screen.findViewById<ImageView>(R.id.ivQRCode).drawable != null }
        // tvRegion ends with the user's uid, while the encoded QR text is the id; the two are
        // different values.
        assertTrue(screen.findViewById<TextView>(R.id.tvRegion).text.endsWith(me.uid))
        screen.findViewById<View>(R.id.ivIconShare).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent. Its EXTRA_STREAM uri is opened through the
        // content resolver and decoded, and the QR text read from that picture must equal `me.id`.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = screen.contentResolver.openInputStream(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!).use { BitmapFactory.decodeStream(it) }
        assertEquals(me.id, shared.qrText())
    }

    /** The phone's media store as far as the album needs it: an inserted picture is the file its folder and name give, its `_data`. */
    class AlbumProvider : ContentProvider() {
        /**
         * A file's position in this list plus one is the row id in the returned uris, so ids start
         * at 1 and follow insertion order.
         */
        private val files = mutableListOf<File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Records external storage / RELATIVE_PATH / DISPLAY_NAME. Nothing is created yet; the
            // file appears when openFile opens it for writing.
            files += File(Environment.getExternalStorageDirectory(), values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) +
                "/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            // The id is the list size after adding, so the first insert returns id 1 and the
            // second returns id 2.
            return ContentUris.withAppendedId(uri, files.size.toLong())
        }
        /**
         * Turns the uri id back into a list index (id 1 gives files[0]) and creates the parent
         * folders, so that opening in a write mode can create the file at the recorded path.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = files[ContentUris.parseId(uri).toInt() - 1]
            .let { it.parentFile!!.mkdirs(); ParcelFileDescriptor.open(it, ParcelFileDescriptor.parseMode(mode)) }
        /**
         * Any query gets a single `_data` column holding the file path for the uri's id; the
         * requested columns, selection and order are ignored.
         */
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(files[ContentUris.parseId(uri).toInt() - 1].path)) }
        override fun getType(uri: Uri): String? = "image/jpeg"
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun myQrCodeIsSavedToTheAlbum() {
        // Mounted media and the provider registered under MediaStore.AUTHORITY are both set up
        // before the QR screen is asked to save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Robolectric.buildContentProvider(AlbumProvider::class.java).create(MediaStore.AUTHORITY)
        val screen = open(MyQRCodeActivity::class.java)
        waitFor("the code to be drawn") { screen.findViewById<ImageView>(R.id.ivQRCode).drawable != null }
        // The right button saves the code. Exactly one file must appear in the album folder; it
        // must have a .jpeg name and decode to `me.id`.
        screen.rightButton().performClick()
        val saved = File(Environment.getExternalStorageDirectory(), "Pictures/XiaoLanDou").listFiles()!!.single()
        assertTrue(saved.name, saved.name.endsWith(".jpeg"))
        assertEquals(me.id, BitmapFactory.decodeFile(saved.path).qrText())
    }

    @Test
    fun aCroppedPictureBecomesMyAvatarOnTheServerAndLocally() {
        val app = RuntimeEnvironment.getApplication()
        // The album and crop steps both read and write storage, so the permissions are granted
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picture = File(app.cacheDir, "beach.png")
        // A blank 300×200 PNG in the cache directory is what the album pick returns below.
        picture.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val info = open(PersonInfoActivity::class.java)
        info.findViewById<View>(R.id.info_civ_head).performClick()
        val big = open(BigImageActivity::class.java, info.nextIntent())
        shadowOf(big).clickMenuItem(R.id.menu_item_more)
        latestDialog()!!.listView.performItemClick(null, 0, 0) // album
        val pick = shadowOf(big).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The pick is answered with RESULT_OK and the PNG's file uri; BigImageActivity must then
        // start the crop screen for a result.
        shadowOf(big).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val cropping = shadowOf(big).nextStartedActivityForResult.intent
        // The crop activity is built directly from the intent BigImageActivity started, then the
        // looper is idled so that its image is loaded before the done action.
        val crop = Robolectric.buildActivity(CustomUCropActivity::class.java, cropping).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(crop).clickMenuItem(1) // the crop screen's done action
        // If the crop fails, the assertion message shows UCrop's EXTRA_ERROR from the result
        // intent.
        assertEquals("${shadowOf(crop).resultIntent.getSerializableExtra(UCrop.EXTRA_ERROR)}", Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(big).receiveResult(cropping, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The upload and save run asynchronously. The local avatar becoming non-empty marks the
        // end, and the server's avatar must then match it.
        waitFor("the new avatar") { !AppSharePre.getPersonalInfo().avatar.isNullOrEmpty() }
        val avatar = AppSharePre.getPersonalInfo().avatar
        assertEquals(avatar, profile().getString("avatar"))
        // Leaving the profile must return the new avatar in the result intent under "avatar".
        info.onBackPressed()
        assertEquals(avatar, shadowOf(info).resultIntent.getStringExtra("avatar"))
    }

    @Test
    fun clearingTheCacheEmptiesBothCacheFolders() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val app = RuntimeEnvironment.getApplication()
        // 2 MB in the internal cache and 1 MB in the external cache: `mb shl 20` is mb × 1,048,576
        // bytes, so 3 MB in all.
        val cached = listOf(File(app.cacheDir, "a.bin") to 2, File(app.externalCacheDir, "b.bin") to 1)
            .map { (file, mb) -> file.apply { writeBytes(ByteArray(mb shl 20)) } }
        val screen = open(StorageActivity::class.java)
        val size = screen.findViewById<TextView>(R.id.file_cache)
        // Accepts "3MB" or "3.00MB" through "3.09MB", which leaves room for other small files in
        // the caches.
        assertTrue(size.text.toString(), Regex("3(\\.0\\d)?MB").matches(size.text))
        screen.findViewById<View>(R.id.storage_v_bg).performClick()
        confirmDialog()
        assertFalse(cached.any { it.exists() })
        // After clearing, the label reads "0M", a different form from the "MB" shown before.
        assertEquals("0M", size.text.toString())
    }

    @Test
    fun chosenThemeColourIsKept() {
        val screen = open(ThemeColorActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The list is measured and laid out by hand at 480×800 so that view holders exist to be
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Position 1 must be stored under THEME_COLOR_POSITION. Reading the default 0 would mean
        // nothing was stored.
        assertEquals(1, SharedPreferencesHelper.getInt(screen, ThemeColorActivity.THEME_COLOR_POSITION, 0))
    }

    @Test
    fun contactUsShowsTheServersDetailsAndDialsThePhone() {
        val screen = open(ContactUsActivity::class.java)
        val phone = screen.findViewById<TextView>(R.id.tvMobile)
        // The details come from the server, so the test waits until the phone label is filled.
        waitFor("the contact details") { phone.text.isNotEmpty() }
        assertEquals("support@example.com", screen.findViewById<TextView>(R.id.tvEMail).text.toString())
        phone.performClick()
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial uri keeps the number exactly as shown, spaces included.
        assertEquals("tel:+1 555 0100", dial.data.toString())
    }

    @Test
    fun myIdIsChangedOnceOnly() {
        val screen = open(EditIdActivity::class.java)
        val id = screen.findViewById<EditText>(R.id.editContent)
        // An ID of digits only must be refused before any confirm dialog appears.
        id.setText("12345678")
        screen.rightButton().performClick()
        assertTrue("an ID of digits only is refused at once", latestDialog() == null)
        // Built from the last seven digits of this account's mobile, so the uid is tied to the
        // current user.
        val uid = "ann" + me.mobile.takeLast(7)
        id.setText(uid)
        screen.rightButton().performClick()
        // A valid ID is only sent after the confirm dialog's positive button is pressed.
        confirm()
        waitFor("the new ID to be saved") { screen.isFinishing }
        assertEquals(uid, profile().getString("uid"))
        val again = open(EditIdActivity::class.java)
        again.findViewById<EditText>(R.id.editContent).setText("bob" + me.mobile.takeLast(7))
        again.rightButton().performClick()
        confirm()
        // The second change passes the local check and the confirm, but the server refuses it. The
        // toast signals the refusal; the screen stays open and the uid is unchanged.
        waitFor("the server to refuse a second change") { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(again.isFinishing)
        assertEquals(uid, profile().getString("uid"))
    }

    /** The phone's contacts as the contacts provider answers them: one person. */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query gets one row, filled in the order of the requested columns: the first column
         * gets "Bob Stone" and the second "555 0199".
         */
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            MatrixCursor(columns).apply { addRow(arrayOf("Bob Stone", "555 0199")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }

    @Test
    fun aChosenContactIsInvitedBySmsWithMyInviteCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        Robolectric.buildContentProvider(PhoneBook::class.java).create(ContactsContract.AUTHORITY)
        val screen = open(InviteFriendActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // One contact gives two items, and the test clicks position 1 as that contact's row.
        waitFor("the phone book") { list.adapter?.itemCount == 2 }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        screen.rightButton().performClick()
        waitFor("the SMS screen") { shadowOf(screen).peekNextStartedActivity() != null }
        val sms = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // Spaces are dropped from the number: "555 0199" becomes smsto:5550199.
        assertEquals("smsto:5550199", sms.data.toString())
        // The SMS body must contain the code that the invite-code endpoint returns for this user.
        val code = call(me, "GET", "/user_netty/invite-code").getJSONObject("data").getString("inviteCode")
        assertTrue(sms.getStringExtra("sms_body")!!.contains(code))
    }

    @Test
    fun privacySwitchIsSavedOnTheServer() {
        val screen = open(PrivacyActivity::class.java)
        val byMobile = screen.findViewById<CompoundButton>(R.id.toggleMobile)
        fun serverFlag() = call(me, "GET", "/user_netty/privacy-setting").getJSONObject("data").getBooleanValue("mobileFlag")
        // Two rounds flip the switch and then flip it back, so both directions are saved. `wanted`
        // is taken from the state before each click.
        for (round in 1..2) {
            val wanted = !byMobile.isChecked
            byMobile.performClick()
            // The local PrivacyDao record reaching `wanted` marks the save. The server's
            // mobileFlag and the switch must then agree with it.
            waitFor("the switch to be saved") { PrivacyDao.getRecord()?.mobileFlag == wanted }
            assertEquals(wanted, serverFlag())
            assertEquals(wanted, byMobile.isChecked)
        }
    }

    @Test
    fun aFriendBlockedOnTheirProfileIsUnblockedFromTheBlacklist() {
        val ann = newUser("556")
        befriend(me, ann)
        // The single friend is saved locally so that FriendInfoDao can read its blacklist flag.
        val friend = ChatInterface.getFriendListSynchronize()!!.single().also { it.save() }
        // blacklistFlag is a string, so it is compared with "true" and "false".
        fun localFlag() = FriendInfoDao.getFriendInfo(ann.id)!!.blacklistFlag
        val profile = open(FriendInfoActivity::class.java, FriendInfoActivity.initIntent(RuntimeEnvironment.getApplication(), friend))
        profile.findViewById<View>(R.id.switchBlacklist).performClick()
        waitFor("the friend to be blocked") { localFlag() == "true" }
        val privacy = open(PrivacyActivity::class.java)
        privacy.findViewById<View>(R.id.tvBlackList).performClick()
        val screen = open(BlackListActivity::class.java, privacy.nextIntent())
        val list = screen.findViewById<RecyclerView>(R.id.blacklist_list)
        waitFor("the blacklist") { list.adapter?.itemCount == 1 }
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        // A long click on the only row offers to unblock the friend; `confirm` accepts.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        confirm()
        waitFor("the friend to be unblocked") { localFlag() == "false" }
        // After unblocking, the server's blacklist is empty, the list is empty and the tv_tips
        // view is shown.
        assertFalse(call(me, "GET", "/friend_netty/blacklist").getJSONArray("data").any())
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_tips).visibility)
    }

    @Test
    fun notificationSwitchesAndResetReachTheServer() {
        val screen = open(NotificationSettingActivity::class.java)
        fun notice() = call(me, "GET", "/user_netty/notice").getJSONObject("data")
        // Both switches are turned off. The server's receive and noticeDetailFlag must both become
        // false, and the detail flag is also kept in shared preferences.
        screen.findViewById<View>(R.id.notificationAllToggle).performClick()
        screen.findViewById<View>(R.id.notificationDetail).performClick()
        waitFor("both switches to be saved") { notice().let { !it.getBooleanValue("receive") && !it.getBooleanValue("noticeDetailFlag") } }
        assertFalse(SharedPreferencesHelper.getBoolean(screen, Constants.NOTIFICATION_DETAIL, true))
        assertFalse(screen.findViewById<CompoundButton>(R.id.notificationDetail).isChecked)
        // Reset only takes effect after the confirm. It must turn both flags back on at the
        // server, and a reopened screen must show both switches on.
        screen.findViewById<View>(R.id.resetNotificationSetting).performClick()
        confirm()
        waitFor("the reset") { notice().let { it.getBooleanValue("receive") && it.getBooleanValue("noticeDetailFlag") } }
        assertTrue(screen.findViewById<CompoundButton>(R.id.notificationAllToggle).isChecked)
        val again = open(NotificationSettingActivity::class.java)
        assertEquals("the switches turned off are on when reopened", listOf(true, true),
            listOf(R.id.notificationAllToggle, R.id.notificationDetail).map { again.findViewById<CompoundButton>(it).isChecked })
    }

    @Test
    fun chatHistoryIsBackedUpAndRestored() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // A friend row and one text message in room-77 make sure the backup is not empty.
        FriendInfo().apply { friend_id = "77"; roomId = "room-77"; name = "Bob" }.save()
        DataHelper.setFriendMap() // as the message list does
        ChatMessage().apply {
            messageId = "m-1"; backId = "b-1"; roomid = "room-77"; type = "text"; content = "See you at noon"
            sender = "77"; receiver = me.id; timestamp = System.currentTimeMillis()
        }.save()
        val screen = open(BackUpActivity::class.java)
        // Matches the open dialog by its message text up to the first '%', because the string
        // resources hold format arguments. A string without '%' is compared whole.
        fun dialogSays(text: Int) = latestDialog()?.isShowing == true &&
            latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.startsWith(screen.getString(text).substringBefore("%"))
        screen.findViewById<View>(R.id.btnAllBackUp).performClick()
        waitFor("the backup") { dialogSays(R.string.backup_succeeded) }
        // The server must hold a backup record with a non-empty fileId.
        assertTrue(call(me, "GET", "/user_netty/chat-backup").getJSONObject("data").getString("fileId").isNotEmpty())
        ChatHelper.deleteChatMessage("room-77") // the chat cleared
        screen.findViewById<View>(R.id.btnRecovery).performClick()
        waitFor("the backup record") { dialogSays(R.string.query_a_backup_record_of) }
        confirm()
        waitFor("the restore") { dialogSays(R.string.data_recovery_successded) }
        // Finding the message again in the chat adapter shows that the restore wrote it back
        // locally.
        val chat = open(ChatActivity::class.java, ChatActivity.initIntent(screen, DataSupport.where("friend_id=?", "77").findFirst(FriendInfo::class.java)))
        waitFor("the message back in the chat") { chat.chatAdapter.data.any { it.content == "See you at noon" } }
    }

    @Test
    fun restoreWithoutABackupSaysThereIsNone() {
        val screen = open(BackUpActivity::class.java)
        screen.findViewById<View>(R.id.btnRecovery).performClick()
        // With no backup on the server, the answer is a toast, and no dialog may appear.
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.no_backup_data) }
        assertTrue(latestDialog() == null)
    }
}
