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

/**
 * Shows the notification of a new message (title and, with the detail setting on, the text) on the
 * message channel; tapping it opens the app. Notifications are off while the all-notifications
 * setting is off.
 */
public class EaseNotifier {
    static final String CHANNEL_ID = "hyphenate_chatuidemo_notification";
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
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) launch = new Intent();
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.putExtra("routeType", body.getString("routeType"));
        launch.putExtra("roomId", body.getString("roomId"));
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = body.getString("title");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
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
