/*
 * Lets the user pick a day of a chat room's history on a calendar, or search its messages, and
 * then opens the one-to-one or group chat screen limited to that day. onCreate reads the room id
 * and the friend or group from the intent, then initData bounds the calendar from the room's first
 * stored message to today and registers the activity as both day decorator and date listener. The
 * decorator reads listByDate, which is loaded once synchronously and again on a background thread.
 * Tapping the toolbar search icon adds HistorySearchFragment once; closing the search removes it.
 */
package com.rendara.bluebean

import android.content.Intent
import android.os.Bundle
import application.MyApplication
import base.BaseToolbarActivity
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.dao.MessageDao
import fragment.HistorySearchFragment
import helper.ChatHelper
import java.io.Serializable
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_search_history.*
import org.threeten.bp.LocalDate

class SearchHistoryActivity : BaseToolbarActivity(), DayViewDecorator, OnDateSelectedListener {
    /**
     * Today's date; month is 1-based because Calendar.MONTH is 0-based and 1 is added.
     */
    private var day: Int = 0
    private var month: Int = 0
    private var year: Int = 0
    /**
     * Earliest date from the first history message, or the current month when the room has none.
     */
    private var minMonth: Int = 0
    private var minYear: Int = 0
    private var minDay: Int = 0
    private var roomId: String? = null
    private var groupInfo: GroupInfo? = null
    private var friendInfo: FriendInfo? = null
    /**
     * 1 selects the friend path both here and in onDateSelected; every other value, including the
     * missing-extra default of -1, selects the group path.
     */
    private var type: Int = 0
    private var searchFragment: HistorySearchFragment? = null


    /**
     * Extra keys and the type value passed to the chat activity started from onDateSelected.
     */
    companion object {
        const val MIN_TIMES = "minTimes"
        const val MAX_TIMES = "maxTimes"
        const val SEARCH_HISTORY_TYPE = 2
    }

    private var listByDate: List<ChatMessage> = mutableListOf()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_history)
        setTitle(getString(R.string.find_chat_history))
        roomId = intent.getStringExtra("roomId")
        type = intent.getIntExtra("type", -1)
        if (type == 1) {
            // The cast is non-null, so a missing extra for the chosen type throws here.
            friendInfo = intent.getSerializableExtra("friendInfo") as FriendInfo
        } else {
            groupInfo = intent.getSerializableExtra("groupInfo") as GroupInfo
        }

        initData()


        initSearch()


    }


    private fun initSearch() {
        getSearchIcon()?.let { icon ->
            icon.setOnClickListener {
                searchToolBackDisplay()

                // Creates and adds the fragment only on the first tap, so repeated taps do not
                // stack fragments in the container.
                if (searchFragment == null) {
                    searchFragment = HistorySearchFragment.newInstance(roomId!!)
                    supportFragmentManager.beginTransaction().add(R.id.container, searchFragment!!, null).commit()
                }
            }

            getSearchToolbar()?.let { toolbar ->
                toolbar.setListener(object : com.rendara.aillo.common.widget.SearchToolbar.SearchListener {
                    override fun onSearchTextChange(text: String) {
                        // Empty text is not forwarded, so clearing the field leaves the fragment's
                        // previous results in place.
                        if (text.isNotEmpty()) {
                            searchFragment?.updateSearchQuery(text)
                        }
                    }


                    override fun onSearchClosed() {
                        if (searchFragment != null) {
                            supportFragmentManager.beginTransaction().remove(searchFragment!!).commit()
                            // Cleared so the next tap on the search icon adds a new fragment.
                            searchFragment = null
                        }
                    }

                    override fun onQueryTextSubmit(query: String) {

                    }
                })

            }
        }
    }

    private fun initData() {
        val firstMessageFromHistory = MessageDao.getFirstMessageFromHistory(roomId!!)
        initCalendarView()
        val calendar: Calendar = Calendar.getInstance()
        day = calendar.get(Calendar.DAY_OF_MONTH)
        month = calendar.get(Calendar.MONTH) + 1
        year = calendar.get(Calendar.YEAR)
        if (firstMessageFromHistory != null) {
            val minCalendar: Calendar = Calendar.getInstance()
            minCalendar.timeInMillis = firstMessageFromHistory.timestamp
            minDay = minCalendar.get(Calendar.DAY_OF_MONTH)
            minMonth = minCalendar.get(Calendar.MONTH) + 1
            minYear = minCalendar.get(Calendar.YEAR)
        } else {
            minDay = 1
            minMonth = month
            minYear = year
        }
        val current = LocalDate.now()

        // Day 1 rather than minDay, so the whole month of the first message is selectable; a
        // message in Calendar.MONTH 2 gives month 3 and a minimum of the 1st of that month.
        val min = LocalDate.of(minYear, minMonth, 1)

        val max = LocalDate.of(year, month, day)

        // Loaded synchronously before addDecorator so the first decoration pass already sees the
        // room's messages.
        listByDate = MessageDao.getMessageFromHistory(roomId ?: "")


        cvCalendarView.addDecorator(this)
        cvCalendarView.setSelectedDate(current)
        cvCalendarView.state().edit()

            .setMinimumDate(min)

            .setMaximumDate(max)

            .commit()
        // Registered last, after the selection and date range are set.
        cvCalendarView.setOnDateChangedListener(this)

        loadMessage()
    }


    private fun loadMessage() {
        // Reloads the same list off the main thread; decorator evaluations after it finishes read
        // the new list.
        doAsync {
            listByDate = MessageDao.getMessageFromHistory(roomId ?: "")
        }
    }


    private fun initCalendarView() {
        val calendarWidget = cvCalendarView

        val mSelectionColor = Theme.getThemeColor();

        calendarWidget.setSelectionColor(mSelectionColor);
    }

    /**
     * Uses whatever listByDate holds when the calendar evaluates a day. Every day that returns
     * true is disabled by decorate. hasMessageByDate is true for a day without messages, so only
     * days with messages stay selectable.
     */
    override fun shouldDecorate(day: CalendarDay): Boolean {
        return ChatHelper.hasMessageByDate(listByDate, day)
    }

    override fun decorate(view: DayViewFacade) {
        view.setDaysDisabled(true)
    }

    override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {

        // The selected day's local midnight and its last millisecond bound the messages shown in
        // the chat screen.
        val minTimes = getZeroTimestamps(date)
        val maxTimes = getTwelveTimestamps(minTimes)

        // Called both before and after startActivity.
        MyApplication.closeChatActivity()

        val intent = Intent(this, if (type == 1) ChatActivity::class.java else GroupChatActivity::class.java)
        intent.putExtra(MIN_TIMES, minTimes)
        intent.putExtra(MAX_TIMES, maxTimes)
        intent.putExtra("type", SEARCH_HISTORY_TYPE)
        if (type == 1) {
            // A single object is stored under the "...List" keys.
            intent.putExtra("friendInfoList", friendInfo as Serializable)
        } else {
            intent.putExtra("groupInfoList", groupInfo as Serializable)
        }


        startActivity(intent)
        MyApplication.closeChatActivity()

    }

    private fun getZeroTimestamps(date: CalendarDay): Long {
        val calendar = Calendar.getInstance()
        // CalendarDay months are 1-based, Calendar's 0-based. This set leaves the current time of
        // day, so the following lines zero hours, minutes, seconds and milliseconds.
        calendar.set(date.year, date.month - 1, date.day)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    private fun getTwelveTimestamps(zero: Long): Long {
        // 24 * 60 * 60 * 1000 = 86,400,000 fits in Int; minus 1 gives midnight + 86,399,999, the
        // last millisecond of that day.
        return zero + 24 * 60 * 60 * 1000 - 1
    }

}
