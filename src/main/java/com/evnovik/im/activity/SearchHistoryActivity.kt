/*
 * Shows a calendar for one chat room, either a friend chat (type 1) or a group chat, where the
 * selectable range runs from the first day of the month of the room's earliest stored message up
 * to today. onCreate reads the room extras, then initData loads the room's messages before it
 * registers this activity as the calendar's decorator and date listener. Picking a day opens the
 * matching chat screen limited to that day's start and end timestamps. A toolbar search icon adds
 * a HistorySearchFragment on top, and it stays until the search is closed.
 */
package com.evnovik.im.activity

import android.content.Intent
import android.os.Bundle

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.fragment.HistorySearchFragment
import com.evnovik.im.helper.ChatHelper

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_search_history.*

import org.threeten.bp.LocalDate

/**
 * 消息搜索
 */

class SearchHistoryActivity : BaseToolbarActivity(), DayViewDecorator, OnDateSelectedListener {

    /**
     * Today's date. The month is 1-based, to match LocalDate.of.
     */
    private var day = 0
    private var month = 0
    private var year = 0

    /**
     * Date of the earliest message, or the first of the current month when the room has none. Only
     * minYear and minMonth reach the calendar's minimum date.
     */
    private var minDay = 0
    private var minMonth = 0
    private var minYear = 0

    private var roomId: String? = null
    private var type: Int = 0

    private var friendInfo: com.evnovik.im.core.database.FriendInfo? = null
    private var groupInfo: GroupInfo? = null

    /**
     * Read by shouldDecorate, so it must be filled before the decorator is added.
     */
    private var historyMessage: List<ChatMessage> = ArrayList()

    private var searchFragment: HistorySearchFragment? = null

    companion object {
        const val SEARCH_HISTORY_TYPE = 2
        const val MIN_TIMES = "minTimes"
        const val MAX_TIMES = "maxTimes"
    }

    /**
     * CalendarDay months are 1-based and Calendar months are 0-based, so month 3 becomes index 2.
     * The time of day is then cleared to local midnight.
     */
    private fun getZeroTimestamps(day: CalendarDay): Long {
        val cal = Calendar.getInstance()
        cal.set(day.year, day.month - 1, day.day)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    //获取当天24点的时间戳
    private fun getTwelveTimestamps(startTime: Long): Long {
        // Adds 86,400,000 ms and subtracts 1, which gives the last millisecond of the same day.
        // This keeps the day's min/max range inclusive without touching the next midnight.
        return startTime + 24 * 60 * 60 * 1000 - 1
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_history)
        setTitle(getString(R.string.find_chat_history))
        roomId = intent.getStringExtra("roomId")
        type = intent.getIntExtra("type", -1)
        // Type 1 needs a "friendInfo" extra, and any other type needs "groupInfo". The casts are
        // non-null, so a missing extra throws.
        if (type == 1) {
            friendInfo = intent.getSerializableExtra("friendInfo") as FriendInfo
        } else {
            groupInfo = intent.getSerializableExtra("groupInfo") as GroupInfo
        }

        initData()
        initSearch()
    }

    private fun initData() {
        // The room id must be present here, because of the !! assertion.
        var info = MessageDao.getFirstMessageFromHistory(roomId!!)
        initCalendarView()
        val cal = Calendar.getInstance()
        day = cal.get(Calendar.DAY_OF_MONTH)
        month = cal.get(Calendar.MONTH) + 1
        year = cal.get(Calendar.YEAR)
        if (info != null) {
            val cal2 = Calendar.getInstance()
            cal2.timeInMillis = info.timestamp
            minDay = cal2.get(Calendar.DAY_OF_MONTH)
            minMonth = cal2.get(Calendar.MONTH) + 1
            minYear = cal2.get(Calendar.YEAR)
        } else {
            minDay = 1
            minMonth = month
            minYear = year
        }

        val
                today = LocalDate.now()

        // The minimum is the first of the month, so earlier days in that month can be selected as
        // well.
        val min = LocalDate.of(minYear, minMonth, 1)

        val max = LocalDate.of(year, month, day)

        // Loaded synchronously so the first decoration pass sees the messages. loadMessage
        // reassigns the list later on a background call.
        historyMessage = MessageDao.getMessageFromHistory(roomId ?: "")
        cvCalendarView.addDecorator(this)
        cvCalendarView.setSelectedDate(today)

        cvCalendarView.state().edit().run {
            setMinimumDate(min)
            setMaximumDate(max)
            commit()
        }


        cvCalendarView.setOnDateChangedListener(this)

        loadMessage()

    }

    private fun initCalendarView() {
        cvCalendarView.selectionColor = Theme.getThemeColor()
    }

    private fun initSearch() {

        if (searchIcon != null) {
            searchIcon?.setOnClickListener {
                searchToolBackDisplay()
                // The fragment is created only once per search session. onSearchClosed clears it,
                // so the next click builds a new one.
                if (searchFragment == null) {
                    searchFragment = HistorySearchFragment.Companion.newInstance(roomId!!)
                    supportFragmentManager.beginTransaction().add(R.id.container, searchFragment!!, null).commit()
                }
            }

            if (searchToolbar != null) {
                searchToolbar?.setListener(object : SearchToolbar.SearchListener {
                    override fun onSearchTextChange(text: String) {
                        // Empty text is ignored, so clearing the field leaves the last results in
                        // place.
                        if (text.isNotEmpty()) {
                            searchFragment?.updateSearchQuery(text)
                        }
                    }

                    override fun onSearchClosed() {
                        if (searchFragment != null) {
                            supportFragmentManager.beginTransaction().remove(searchFragment!!).commit()
                            searchFragment = null
                        }
                    }

                    override fun onQueryTextSubmit(text: String) {

                    }

                })
            }
        }
    }

    override fun decorate(view: DayViewFacade) {
        // Applied only to days for which shouldDecorate returns true.
        view.setDaysDisabled(true)
    }

    override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
        val minTimes = getZeroTimestamps(date)
        val maxTimes = getTwelveTimestamps(minTimes)

        // The chat screen is closed both before and after the new one starts.
        MyApplication.closeChatActivity()
        val intent = Intent(this, if (type == 1) ChatActivity::class.java else GroupChatActivity::class.java).apply {
            putExtra(MIN_TIMES, minTimes)
            putExtra(MAX_TIMES, maxTimes)
            // The type extra is set to SEARCH_HISTORY_TYPE (2), rather than the friend/group type
            // this activity received.
            putExtra("type", SEARCH_HISTORY_TYPE)
            if (this@SearchHistoryActivity.type == 1) {
                putExtra("friendInfoList", friendInfo)
            } else {
                putExtra("groupInfoList", groupInfo)
            }
        }
        startActivity(intent)
        MyApplication.closeChatActivity()
    }


    override fun shouldDecorate(day: CalendarDay): Boolean {
        // The decorator runs on days where ChatHelper.hasMessageByDate finds a match in
        // historyMessage.
        return ChatHelper.hasMessageByDate(historyMessage, day)
    }

    private fun loadMessage() {
        doAsync {
            historyMessage = MessageDao.getMessageFromHistory(roomId ?: "")
        }
    }

}
