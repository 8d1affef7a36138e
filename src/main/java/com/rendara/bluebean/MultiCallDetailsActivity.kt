/*
 * Shows the details of one stored group call log, found by the id passed in the launch intent.
 * initView fills in the date, time, duration and a status label with an icon, then lists the
 * members through MultiCallDetailsAdapter. The adapter's call action asks for permissions before
 * starting a call with that one member. Its avatar action opens the contact screen, either from a
 * stored friend record or from a FriendInfo built out of the member's log entry.
 */
package com.rendara.bluebean

import adapter.MultiCallDetailsAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.database.CallUserLog
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.MultiRTCCallLog
import com.rendara.aillo.core.database.dao.RTCCallLogDao
import com.rendara.bluebean.multirtc.MultiVideoActivity
import com.rendara.lib_rtc.rtcws.model.User
import java.text.SimpleDateFormat
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class MultiCallDetailsActivity : BaseToolbarActivity() {

    companion object {

        /**
         * Intent extra key written by start and read back in initView; its value is a Long log id.
         */
        const val LOG_ID = "logId"

        fun start(context: Context, logId: Long) {
            val intent = Intent(context, MultiCallDetailsActivity::class.java)
            intent.putExtra(LOG_ID, logId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multi_call_details)
        title = getString(R.string.group_call_details)
    }

    override fun initView() {
        super.initView()

        val rxPermissions = RxPermissions(this)

        // A missing extra gives -1, so the screen keeps its bare layout and no fields are filled.
        val logId = intent.getLongExtra(LOG_ID,-1)
        if (logId == -1L) {
            return
        }
        val rtcCallLog = RTCCallLogDao.findLogById(logId)
        findViewById<TextView>(R.id.tvDate).text = DataUtils.transformToDate2(rtcCallLog.callTime)
        findViewById<TextView>(R.id.tvTime).text = SimpleDateFormat("HH:mm").format(rtcCallLog.callTime)

        // Computed from the member statuses, not stored in the log; setupItemStatusDrawable uses
        // it only for calls that are not outbound.
        val isMissedCall = missed(rtcCallLog.members)
        setupItemStatusDrawable(rtcCallLog, isMissedCall)

        // The duration is stored in milliseconds, and integer division drops any remainder: 125400
        // ms gives 125 s, which shows as "02:05". Minutes are not capped at 59, so 6000 s shows as
        // "100:00".
        var duration = rtcCallLog.duration / 1000
        // Values of 9 or less get a leading zero, so each part has at least two digits.
        val timeMinute =  if (duration / 60 > 9) (duration / 60).toString() else "0${duration / 60}"
        val timeSecond =  if (duration % 60 > 9) (duration % 60).toString() else "0${duration % 60}"
        findViewById<TextView>(R.id.tvCallDuration).text = ("$timeMinute:$timeSecond")

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        val multiCallDetailAdapter = MultiCallDetailsAdapter(rtcCallLog.members, rtcCallLog.rtcType)
        // Permissions are requested again each time the action fires. The call starts with a
        // one-user list built from the chosen member's log entry, with the last User argument set
        // to false.
        multiCallDetailAdapter.setCallAction { callType, callLog ->
            val result = rxPermissions.request(*Constants.MANDATORY_PERMISSIONS)
            // RxPermissions emits a single true only when every requested permission is granted.
            result?.subscribe { granted ->
                if (granted) {
                    MultiVideoActivity.call(this, callType,
                        mutableListOf(User(callLog.userId,callLog.name,callLog.avatar,callLog.dialCode,
                            callLog.mobile,false)))
                } else {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_agree_camera_permissions));
                }
            }
        }
        multiCallDetailAdapter.setAvatarAction {
            if (it.isFriends) {
                // Looks up the friend record asynchronously by friend_id, compared as a string.
                // The first match opens the contact screen, and an empty result opens nothing.
                DataSupport.where("friend_id = ?", it.userId.toString()).findAsync(FriendInfo::class.java).listen(object : FindMultiCallback {
                    override fun <T : Any?> onFinish(t: MutableList<T>?) {
                        val temp = t as ArrayList<T>
                        if (temp!!.size > 0) {
                            ContactInfoActivity.start(this@MultiCallDetailsActivity, temp!![0] as FriendInfo)
                        }
                    }
                })
            } else {
                // For a non-friend, a FriendInfo is built in memory from the member's log fields,
                // with delFlag set to "true". It is not saved here.
                val friendInfo = FriendInfo().apply {
                    friend_id = it.userId.toString()
                    showname = it.name
                    name = it.name
                    avatar = it.avatar
                    dialCode = it.dialCode
                    mobile = it.mobile
                    delFlag = "true"
                }
                ContactInfoActivity.start(this@MultiCallDetailsActivity, friendInfo)
            }
        }
        recyclerView.adapter = multiCallDetailAdapter
    }

    // The group call counts as missed only when every member was busy
    private fun missed(members: List<CallUserLog>): Boolean {
        for (useLog:CallUserLog in members) {
            if (useLog.callStatus != "busy"){
                return false
            }
        }
        // An empty member list falls through to true, so it counts as missed.
        return true
    }

    /**
     * Picks the icon and label from rtcType and callType. Any callType other than "out_bound"
     * counts as incoming. An rtcType that is neither "audio" nor "video" keeps the default
     * outgoing-call icon and leaves the label text unchanged.
     */
    private fun setupItemStatusDrawable(rtcCallLog: MultiRTCCallLog, missed: Boolean) {
        var drawable = getDrawable(R.mipmap.call_call_out)

        if (rtcCallLog.rtcType == "audio") {
            if (rtcCallLog.callType == "out_bound") {
                drawable = getDrawable(R.mipmap.call_call_out)
                findViewById<TextView>(R.id.tv_state).text = getString(R.string.outgoing_group_call)
            } else {
                if (missed) {
                    drawable = getDrawable(R.mipmap.call_callin_fail)
                    findViewById<TextView>(R.id.tv_state).text = getString(R.string.missed_group_call)
                } else {
                    drawable = getDrawable(R.mipmap.ic_call_in)
                    findViewById<TextView>(R.id.tv_state).text = getString(R.string.incoming_group_call)
                }
            }
        } else if (rtcCallLog.rtcType == "video") {
            if (rtcCallLog.callType == "out_bound") {
                drawable = getDrawable(R.mipmap.call_video_out)
                findViewById<TextView>(R.id.tv_state).text = getString(R.string.outgoing_group_video)
            } else {
                if (missed) {
                    drawable = getDrawable(R.mipmap.call_video_in_fail)
                    findViewById<TextView>(R.id.tv_state).text = getString(R.string.missed_group_video)
                } else {
                    drawable = getDrawable(R.mipmap.call_video_in)
                    findViewById<TextView>(R.id.tv_state).text = getString(R.string.incoming_group_video)
                }
            }
        }

        // setCompoundDrawables draws using the bounds already set on the drawable, so the bounds
        // are set to its minimum size first.
        if (drawable != null) {
            drawable!!.setBounds(0, 0, drawable!!.minimumWidth, drawable!!.minimumHeight)
        }

        findViewById<TextView>(R.id.tv_state).setCompoundDrawables(drawable, null, null, null)
    }
}
