/*
 * Gives typed access to Android system services. Each getter hands the Context and a service class
 * to ContextCompat.getSystemService and returns the result as is, with no caching and no null
 * check. A caller therefore gets null when the service is not available for that context or API
 * level. Two getters carry RequiresApi marks for services added in later API levels. The generic
 * getter cannot work from Java and always throws.
 */
package com.evnovik.im.common.ext;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

public final class SystemServiceExtKt {
    public static final AccessibilityManager getAccessibilityManager(Context context) {
        // ContextCompat resolves the service from its class. On API 23 and up it defers to
        // Context.getSystemService(Class). Below that it uses its own class-to-name table and
        // returns null for classes it does not map.
        return ContextCompat.getSystemService(
                context,
                AccessibilityManager.class
        );
    }

    public static final ActivityManager getActivityManager(Context context) {
        return ContextCompat.getSystemService(context, ActivityManager.class);
    }

    public static final AlarmManager getAlarmManager(Context context) {
        return ContextCompat.getSystemService(context, AlarmManager.class);
    }

    public static final AudioManager getAudioManager(Context context) {
        return ContextCompat.getSystemService(context, AudioManager.class);
    }

    public static final BatteryManager getBatteryManager(Context context) {
        return ContextCompat.getSystemService(context, BatteryManager.class);
    }

    public static final ClipboardManager getClipboardManager(Context context) {
        // This is the android.content ClipboardManager, which reads and sets full clips; the
        // text-only android.text variant is its deprecated base class.
        return ContextCompat.getSystemService(context, ClipboardManager.class);
    }

    public static final ConnectivityManager getConnectivityManager(Context context) {
        return ContextCompat.getSystemService(
                context,
                ConnectivityManager.class
        );
    }

    public static final DownloadManager getDownloadManager(Context context) {
        return ContextCompat.getSystemService(context, DownloadManager.class);
    }

    public static final InputMethodManager getInputMethodManager(Context context) {
        return ContextCompat.getSystemService(
                context,
                InputMethodManager.class
        );
    }

    public static final JobScheduler getJobScheduler(Context context) {
        return ContextCompat.getSystemService(context, JobScheduler.class);
    }

    public static final KeyguardManager getKeyguardManager(Context context) {
        return ContextCompat.getSystemService(context, KeyguardManager.class);
    }

    public static final LayoutInflater getLayoutInflater(Context context) {
        // The inflater comes from the given context, so an Activity context yields one that
        // inflates views with that Activity's theme.
        return ContextCompat.getSystemService(context, LayoutInflater.class);
    }

    public static final LocationManager getLocationManager(Context context) {
        return ContextCompat.getSystemService(context, LocationManager.class);
    }

    public static final NotificationManager getNotificationManager(Context context) {
        return ContextCompat.getSystemService(context, NotificationManager.class);
    }

    public static final PowerManager getPowerManager(Context context) {
        return ContextCompat.getSystemService(context, PowerManager.class);
    }

    public static final SearchManager getSearchManager(Context context) {
        return ContextCompat.getSystemService(context, SearchManager.class);
    }

    public static final SensorManager getSensorManager(Context context) {
        return ContextCompat.getSystemService(context, SensorManager.class);
    }

    public static final StorageManager getStorageManager(Context context) {
        return ContextCompat.getSystemService(context, StorageManager.class);
    }

    public static final TelephonyManager getTelephonyManager(Context context) {
        return ContextCompat.getSystemService(context, TelephonyManager.class);
    }

    public static final UiModeManager getUiModeManager(Context context) {
        return ContextCompat.getSystemService(context, UiModeManager.class);
    }

    public static final Vibrator getVibrator(Context context) {
        // A Vibrator can be returned even on hardware that cannot vibrate; check hasVibrator
        // before relying on it.
        return ContextCompat.getSystemService(context, Vibrator.class);
    }

    public static final WifiManager getWifiManager(Context context) {
        return ContextCompat.getSystemService(context, WifiManager.class);
    }

    public static final WindowManager getWindowManager(Context context) {
        return ContextCompat.getSystemService(context, WindowManager.class);
    }

    public static final MediaRouter getMediaRouter(Context context) {
        // Returns the framework android.media.MediaRouter, not the AndroidX media router.
        return ContextCompat.getSystemService(context, MediaRouter.class);
    }

    /**
     * RequiresApi is enforced by lint, not at run time. Callers that may run below API 22 must
     * guard the call with a Build.VERSION.SDK_INT check themselves.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static final SubscriptionManager getSubscriptionManager(Context context) {
        return ContextCompat.getSystemService(context, SubscriptionManager.class);
    }

    /**
     * The same rule applies for API 23: the annotation does not stop an unguarded call on an older
     * device.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    public static final CarrierConfigManager getCarrierConfigManager(Context context) {
        return ContextCompat.getSystemService(context, CarrierConfigManager.class);
    }

    // The service type is only known where the call is inlined, so a direct call cannot resolve it
    public static final <T> T getSystemService(Context context) {
        // Every call from Java therefore ends in UnsupportedOperationException. Use one of the
        // typed getters above, or ContextCompat.getSystemService with an explicit Class.
        throw new UnsupportedOperationException("Service type T cannot be resolved in a direct call");
    }
}
