/*
 * Checks the formatting and ordering helpers behind lists and chats. These are DataUtils dates,
 * expiry countdowns and call durations, ConversationCompare, MeasureHelper image sizes,
 * IndexableLayout letters, setColorSpan highlighting, FileUtils copy names, TelephoneCodeUtils
 * with the dial-code data, TrendsUtils, and KeyCodeDeleteHelper on mention spans. setUp
 * initialises AppContextWrapper before each test, and the tests share no other state.
 */
package com.evnovik.im.common.utils

import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import com.evnovik.im.AppTestRunner
import com.evnovik.im.common.context.AppContextWrapper
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.User
import com.evnovik.im.kxt.setColorSpan
import com.evnovik.im.kxt.toMessageDate
import com.evnovik.im.utils.KeyCodeDeleteHelper
import android.text.Selection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/** What the lists and chats show: dates, countdowns, sizes, orders, letters and highlights. */
@RunWith(AppTestRunner::class)
class DisplayRulesTest {

    @Before
    fun setUp() {
        AppContextWrapper.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Gives noon, in the default time zone, on the day `days` days before today; the minutes stay
     * as they are now, so adding one minute never leaves the day.
     */
    private fun daysAgo(days: Int): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 12)
        add(Calendar.DAY_OF_YEAR, -days)
    }.timeInMillis

    @Test
    fun messageTimesShowTheClockTodayAndTheDateBefore() {
        val today = daysAgo(0)
        // March 5 of last year at the current clock time; it is always in an earlier year, so both
        // formatters show the date rather than the clock.
        val lastYear = Calendar.getInstance().apply { add(Calendar.YEAR, -1); set(Calendar.MONTH, 2); set(Calendar.DAY_OF_MONTH, 5) }
        // Today is shown as a clock time, so it starts with the hour 12 set by daysAgo.
        assertEquals("12:", DataUtils.formatTimeBase(today).substring(0, 3))
        assertTrue(DataUtils.formatTimeBase(lastYear.timeInMillis).startsWith("${lastYear.get(Calendar.YEAR)}-03-05 "))
        assertEquals("12:", today.toMessageDate().substring(0, 3))
        // For an earlier year, toMessageDate shows only the date, while formatTimeBase adds a time
        // after it.
        assertEquals("${lastYear.get(Calendar.YEAR)}-03-05", lastYear.timeInMillis.toMessageDate())
        assertTrue(DataUtils.isTheSameDay(today, today + 60_000))
        assertFalse(DataUtils.isTheSameDay(today, daysAgo(1)))
    }

    @Test
    fun aDisappearingMessageCountsDownFromItsStartAndThenExpires() {
        val start = System.currentTimeMillis() - 4_000
        // Started 4 s ago with a 10 s lifetime, so about 6000 ms remain; the lower bound of 5000
        // allows for time passing during the test.
        val left = DataUtils.expires(start, 10_000)
        assertTrue(left in 5_000..6_000)
        assertFalse(DataUtils.isExpires(start, 10_000))
        // 4 s have passed, which is more than a 3 s lifetime, so the message has expired.
        assertTrue(DataUtils.isExpires(start, 3_000))
    }

    @Test
    fun callDurationsShowMinutesAndSeconds() {
        // The seconds come as a string. 65 gives 01:05, and 3725 is 1 h 2 min 5 s, shown as
        // 1:02:05 with the hour unpadded. Text that is not a number gives 00:00.
        assertEquals("01:05", DataUtils.formatTime("65"))
        assertEquals("1:02:05", DataUtils.formatTime("3725"))
        assertEquals("00:00", DataUtils.formatTime("abc"))
    }

    @Test
    fun pinnedConversationsComeFirstThenTheNewest() {
        fun conversation(room: String, time: Long, top: String = "0") =
            Conversation().apply { roomId = room; timestamp = time; topStatus = top }
        // topStatus "2" marks the pinned room, which sorts first even though its timestamp 0 is
        // the oldest; the rest follow by timestamp, 9 before 1.
        val sorted = listOf(conversation("old", 1), conversation("pinnedOld", 0, "2"), conversation("new", 9))
            .sortedWith(ConversationCompare())
        assertEquals(listOf("pinnedOld", "new", "old"), sorted.map { it.roomId })
    }

    @Test
    fun pictureBubblesKeepTheirShapeWithinTheBubbleLimits() {
        val max = DisplayUtils.dp2px(RuntimeEnvironment.getApplication(), 180f)
        val min = DisplayUtils.dp2px(RuntimeEnvironment.getApplication(), 80f)
        // 2000×1000 has its width capped at the 180 dp maximum, and its height is halved to keep
        // the 2:1 shape, within one pixel.
        val wide = MeasureHelper.getImageLayoutParams(2000, 1000)
        assertEquals(max, wide.width)
        assertEquals(max / 2.0, wide.height.toDouble(), 1.0)
        // 4000×100 would need a height of max/40 to keep its shape, which is below the 80 dp
        // minimum, so the height is raised to the minimum.
        val panorama = MeasureHelper.getImageLayoutParams(4000, 100)
        assertEquals(max, panorama.width)
        assertEquals(min, panorama.height)
        // An unknown 0×0 size gets the maximum height.
        val unknown = MeasureHelper.getImageLayoutParams(0, 0)
        assertEquals(max, unknown.height)
    }

    @Test
    fun contactsAreFiledUnderThePinyinLetterOfTheirName() {
        // A Chinese name files under the first letter of its pinyin, a Latin name under its
        // upper-cased first letter, and digits or null under #.
        assertEquals("Z", IndexableLayout.letterOf("张三"))
        assertEquals("L", IndexableLayout.letterOf("lisa"))
        assertEquals("#", IndexableLayout.letterOf("123"))
        assertEquals("#", IndexableLayout.letterOf(null))
    }

    @Test
    fun searchMatchesAreHighlightedWhereverTheyOccur() {
        // Matching ignores case and marks every match, "Hello" at 0 and "hello" at 7; an empty
        // keyword adds no spans.
        val text = "Hello, hello world".setColorSpan("HELLO")
        val spans = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
        assertEquals(listOf(0, 7), spans.map { text.getSpanStart(it) }.sorted())
        assertEquals(0, "Hello".setColorSpan("").getSpans(0, 5, ForegroundColorSpan::class.java).size)
    }

    @Test
    fun aSecondCopyOfAFileGetsANumberedName() {
        // A plain name gets (1) before its extension, an existing (n) becomes n+1, and a name with
        // no extension gets the number at its end.
        assertEquals("/d/a(1).jpg", FileUtils.getCopyNameFromOriginal("/d/a.jpg"))
        assertEquals("/d/a(2).jpg", FileUtils.getCopyNameFromOriginal("/d/a(1).jpg"))
        assertEquals("/d/notes(1)", FileUtils.getCopyNameFromOriginal("/d/notes"))
    }

    @Test
    fun diallingCodesComeFromRegionsOnly() {
        assertEquals("86", TelephoneCodeUtils.getCountryCodeFromRegion("cn"))
        // Only region codes resolve; a string of digits names no region and gives null.
        assertNull("typed digits name no region", TelephoneCodeUtils.getCountryCodeFromRegion("5557"))
        // The China entry is found by both dial code and English name, and its Chinese name is
        // checked.
        val china = DataUtils.loadData().first { it.dial_code == "86" && it.name == "China" }
        assertEquals("中国", china.cn_name)
    }

    @Test
    fun aTrendsFilesAreItsCommaSeparatedIdsAndVideosAreKnownByExtension() {
        // Ids are split at commas and trimmed, and empty pieces are dropped. A video is recognised
        // by its extension in any case; a URL without a video extension is not a video.
        assertEquals(listOf("12", "34"), TrendsUtils.getUrlList(" 12, ,34 "))
        assertTrue(TrendsUtils.isVideoUrl("/sdcard/DCIM/clip.MP4"))
        assertFalse(TrendsUtils.isVideoUrl("https://file.example/file/download?id=5"))
    }

    @Test
    fun backspaceAfterAMentionDeletesTheWholeMention() {
        val text = SpannableStringBuilder("hi ")
        // The User object is attached as the mention's span, and this span is what
        // KeyCodeDeleteHelper looks for before the cursor.
        text.append(SpanFactory.newSpannable("@Bob ", User("2", "Bob ")))
        Selection.setSelection(text, text.length)
        // With the cursor right after the mention, onDelDown removes the whole "@Bob " span and
        // returns true. The next press finds no mention and returns false, which leaves the normal
        // delete to the caller.
        assertTrue(KeyCodeDeleteHelper.onDelDown(text))
        assertEquals("hi ", text.toString())
        Selection.setSelection(text, text.length)
        assertFalse(KeyCodeDeleteHelper.onDelDown(text))
        assertEquals(0, text.getSpans(0, text.length, User::class.java).size)
    }
}
