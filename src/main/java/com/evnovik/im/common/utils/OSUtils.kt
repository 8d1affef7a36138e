package com.evnovik.im.common.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.evnovik.im.common.context.AppContextWrapper
import java.io.File

/**
 * Facts about the device: maker, Android version, network, foreground state, ids.
 */
object OSUtils {
    const val HUAWEI = "HUAWEI"
    const val XIAO_MI = "Xiaomi"
    const val MEIZU = "Meizu"

    val mobileType: String
        get() = Build.MANUFACTURER

    /** The push channel of this device for the server: 1 Huawei, 2 Xiaomi, 3 Meizu, 0 others. */
    fun getBrandType(): Int = when (mobileType) {
        HUAWEI -> 1
        XIAO_MI -> 2
        MEIZU -> 3
        else -> 0
    }

    /** Android 10 or later, where files go through the media store. */
    val isAndroidQ: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    /** The ANDROID_ID of this device. */
    fun getDeviceId(): String? = Settings.Secure.getString(
        AppContextWrapper.getApplicationContext().contentResolver, Settings.Secure.ANDROID_ID
    )

    /** The name of the process with this pid, or null. */
    fun getProcessName(context: Context, pid: Int): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return null
        return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }

    /** True when none of this app's screens is in the foreground (the user went home). */
    fun isHomeWin(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return true
        val mine = am.runningAppProcesses?.firstOrNull { it.processName == context.packageName } ?: return true
        return mine.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /** True when this app may draw over other apps (the floating call window). */
    fun isFloatPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    fun isWifiConnect(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        @Suppress("DEPRECATION")
        val info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        @Suppress("DEPRECATION")
        return info != null && info.isConnected
    }

    /** Tells the media scanner about a saved picture, so the gallery shows it. */
    fun notifyImage(file: File) {
        @Suppress("DEPRECATION")
        AppContextWrapper.getApplicationContext()
            .sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
    }
}
