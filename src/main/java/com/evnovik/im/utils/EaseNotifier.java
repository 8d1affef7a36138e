package com.evnovik.im.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.evnovik.im.R;
import com.evnovik.im.common.constants.Constants;
import com.evnovik.im.common.utils.SharedPreferencesHelper;
import com.evnovik.im.common.utils.SoundPlayUtils;
import com.evnovik.im.core.database.RoomSettingRecords;
import com.evnovik.im.core.database.dao.RoomSettingHelper;

/**
 * Shows the notification of a new message (title and, with the detail setting on, the text) on the
 * message channel, or on the silent channel for a muted room; tapping it opens IndexActivity, which
 * opens the chat of the room. Notifications are off while the all-notifications setting is off.
 */
public class EaseNotifier {
    static final String CHANNEL_ID = "hyphenate_chatuidemo_notification";
    static final String MUTE_CHANNEL_ID = "mute_rendara_notification";
    private static final int NOTIFY_ID = 341;

    private final Context context;
    private final NotificationManager manager;

    public EaseNotifier(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** body: routeType, roomId, title and content of the message. */
    public void notify(JSONObject body) {
        if (body == null || manager == null) return;
        if (!SharedPreferencesHelper.getBoolean(context, Constants.NOTIFICATION_ALL_TOGGLE, true)) return;
        boolean detail = SharedPreferencesHelper.getBoolean(context, Constants.NOTIFICATION_DETAIL, true);
        Intent launch = new Intent().setClassName(context, "com.evnovik.im.activity.IndexActivity");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (body.getString("routeType") != null) launch.putExtra("chatType", body.getString("routeType"));
        launch.putExtra("roomId", body.getString("roomId"));
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = body.getString("title");
        RoomSettingRecords room = body.getString("roomId") == null ? null : RoomSettingHelper.getRoomSetting(body.getString("roomId"));
        boolean muted = room != null && "true".equals(room.getShieldFlag());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, muted ? MUTE_CHANNEL_ID : CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title == null ? context.getString(R.string.app_name) : title)
                .setAutoCancel(true)
                .setContentIntent(pending);
        if (detail) builder.setContentText(body.getString("content"));
        manager.notify(NOTIFY_ID, builder.build());
    }

    public void cancelNotification() {
        if (manager != null) manager.cancel(NOTIFY_ID);
    }

    /** The short sound of a message arriving in the open chat. */
    public void messagePlay() {
        SoundPlayUtils.messagePlay();
    }
}
