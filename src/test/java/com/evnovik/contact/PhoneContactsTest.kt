/*
 * Runs the contact sync against a fake contacts provider backed by in-memory SQLite. The provider
 * is registered under the real contacts authority, so the app's loader reads it. Helpers write
 * rows straight into that database, drive a load-merge-save round with sync, and wait on the
 * manager's asynchronous saves and queries through latches or polling. The tests check which phone
 * contacts are kept, how numbers are normalized, and which snapshot flags an edit, a deletion or
 * an untouched contact gets.
 */
package com.evnovik.contact

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import com.alibaba.fastjson.JSON
import com.evnovik.contact.sync.ContactMerger
import com.evnovik.im.AppTestRunner
import com.evnovik.im.activity.ContactPermissionConsumer
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.core.model.ContactPersonVersionModel
import com.evnovik.im.core.model.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The phone's address book is read, merged with the per-user snapshot and kept for upload; edits and deletions on the
 * phone mark the snapshot entries that go up next.
 */
@RunWith(AppTestRunner::class)
class PhoneContactsTest {

    /** The device's contacts provider: contacts, their phone rows and raw-contact versions, in SQLite. */
    class AddressBook : ContentProvider() {
        /**
         * Exposed so the test can write rows directly instead of going through the resolver.
         */
        lateinit var db: SQLiteDatabase
        override fun onCreate(): Boolean {
            // A null path gives an in-memory database, empty for each provider instance.
            db = SQLiteDatabase.create(null)
            db.execSQL("create table contacts(_id integer primary key, display_name text, has_phone_number integer)")
            db.execSQL("create table phones(_id integer primary key, contact_id integer, data1 text)")
            db.execSQL("create table raw_contacts(_id integer primary key, contact_id integer, version integer, deleted integer, dirty integer, sort_key text)")
            return true
        }
        /**
         * Phone rows answer /data/phones; any path other than /contacts and /data/phones lands on
         * raw_contacts.
         */
        private fun table(uri: Uri) = when (uri.path) {
            "/contacts" -> "contacts"
            "/data/phones" -> "phones"
            else -> "raw_contacts"
        }
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            db.query(table(uri), projection, selection, args, null, null, sort)
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, db.insert(table(uri), null, values).toString())
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = db.update(table(uri), values, selection, args)
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(table(uri), selection, args)
        override fun getType(uri: Uri): String? = null
    }

    private lateinit var book: AddressBook

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        AppContextWrapper.init(app)
        // Registering under ContactsContract.AUTHORITY sends the app's contact queries to this
        // provider.
        book = Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
        // The signed-in user, as login stores it.
        app.getSharedPreferences("ixdania", Context.MODE_PRIVATE).edit()
            .putString("app_user_info", JSON.toJSONString(UserInfo().apply { id = "1"; mobile = "13900000000" })).commit()
    }

    /**
     * Rewrites a contact in place. The phone rows are replaced, so an edit leaves exactly one
     * number, and has_phone_number is 0 without one. The raw row is marked not deleted and dirty,
     * with the name as its sort key.
     */
    private fun putContact(id: Long, name: String, phone: String?, version: Int) {
        book.db.execSQL("insert or replace into contacts values(?, ?, ?)", arrayOf(id, name, if (phone == null) 0 else 1))
        book.db.execSQL("delete from phones where contact_id = ?", arrayOf(id))
        if (phone != null) book.db.execSQL("insert into phones(contact_id, data1) values(?, ?)", arrayOf(id, phone))
        book.db.execSQL("insert or replace into raw_contacts values(?, ?, ?, 0, 1, ?)", arrayOf(id, id, version, name))
    }

    private fun removeContact(id: Long) {
        // The contact row goes, but its raw row stays flagged deleted, so the deletion can still
        // be seen.
        book.db.execSQL("delete from contacts where _id = ?", arrayOf(id))
        book.db.execSQL("update raw_contacts set deleted = 1 where contact_id = ?", arrayOf(id))
    }

    /** Reads the phone and merges it into the snapshot, as the recommendation screen does, and waits for the save. */
    private fun sync(): List<ContactPersonVersionModel> {
        val saved = CountDownLatch(1)
        ContactLoader { loaded ->
            ContactManager.getInstance().saveContacts(ContactMerger.mergeContacts(loaded)) { saved.countDown() }
        }.run()
        assertTrue(saved.await(5, TimeUnit.SECONDS))
        return ContactManager.getInstance().cachedContacts
    }

    /** The snapshot once [done] holds for it (the manager saves on its own threads). */
    private fun cachedWhen(done: (List<ContactPersonVersionModel>) -> Boolean): List<ContactPersonVersionModel> {
        val deadline = System.currentTimeMillis() + 5000
        var cached = ContactManager.getInstance().cachedContacts
        // Polls every 20 ms for up to five seconds and returns the last snapshot even when done
        // never held, leaving the check to the caller.
        while (!done(cached) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            cached = ContactManager.getInstance().cachedContacts
        }
        return cached
    }

    private fun newContacts(): List<ContactPersonVersionModel> {
        var result: List<ContactPersonVersionModel> = emptyList()
        val done = CountDownLatch(1)
        ContactManager.getInstance().loadNewContacts { result = it; done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun grantedPermissionKeepsPhoneContactsWithNumbersForUpload() {
        putContact(1, "Alice", "+86 138-0000-0001", 3)
        // Bob has no number, so only Alice should be kept.
        putContact(2, "Bob", null, 1)
        ContactPermissionConsumer.accept(true)
        val cached = cachedWhen { it.isNotEmpty() }
        assertEquals(listOf("Alice"), cached.map { it.name })
        // The number loses its plus sign, spaces and dashes: "+86 138-0000-0001" becomes
        // "8613800000001".
        assertEquals("8613800000001", cached[0].phone)
        assertEquals(3, cached[0].version)
        assertEquals(listOf("8613800000001"), newContacts().map { it.phone })
    }

    @Test
    fun editedAndRemovedContactsAreMarkedAfterUpload() {
        putContact(1, "Alice", "111", 1)
        putContact(2, "Carol", "222", 1)
        putContact(3, "Dave", "333", 1)
        sync()
        // The upload went through: nothing is pending any more.
        ContactManager.getInstance().clearNewFlags()
        // clearNewFlags saves on the manager's threads, so the test waits until every entry reads
        // as uploaded before syncing again.
        cachedWhen { all -> all.all { it.isUpdate && !it.isNew } }
        // A sync with no phone changes keeps all three contacts as uploaded.
        assertTrue(sync().all { it.isUpdate && !it.isNew })

        putContact(1, "Alice B", "444", 2)
        removeContact(2)
        val merged = sync().associateBy { it.id }
        with(merged.getValue(1)) {
            assertEquals("444", phone); assertEquals("111", oldPhone); assertEquals("Alice B", name)
            // Alice's edit keeps the old number in oldPhone and marks her as new and changed, no
            // longer uploaded.
            assertTrue(isNew && isChange && !isUpdate && !isDelete)
        }
        with(merged.getValue(2)) { assertTrue(isDelete && !isUpdate && !isChange) }
        with(merged.getValue(3)) { assertTrue(isUpdate && !isNew && !isDelete) }
        // Only the edited number is pending upload; the deleted and untouched contacts are not.
        assertEquals(listOf("444"), newContacts().map { it.phone })
    }
}
