/*
 * Each call builds a fresh notification on one low-importance channel, creating the channel first
 * on Android 8 and later. The notification is returned, not posted.
 */
package com.evnovik.im.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evnovik.im.R
import com.evnovik.im.activity.VoipActivity
import com.evnovik.im.core.database.FriendInfo

/**
 * The ongoing notification of a one-to-one call: who is on the line and whether it is a video (type 1) or
 * voice call; a tap brings back the call screen.
 */
object CallNotificationBuilder {
    private const val CHANNEL_ID = "video_notification"

    fun getCallInProgressNotification(context: Context, type: Int, friendInfo: FriendInfo?): Notification {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8. IMPORTANCE_LOW shows the notification without sound,
        // and the null check creates the channel just once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.video_channel), NotificationManager.IMPORTANCE_LOW))
        }
        // NEW_TASK lets the activity start from a context outside any task.
        val intent = Intent(context, VoipActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and refreshes it. Android 12
        // and later require IMMUTABLE or MUTABLE.
        val pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Ongoing, so the user cannot swipe it away; with no friend the title is null.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(friendInfo?.showname ?: friendInfo?.name)
            .setContentText(context.getString(if (type == 1) R.string.video_call else R.string.audio_call))
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }
}
