/*
 * Defines manufacturer and push-channel name constants and opens a phone vendor's auto-start or
 * background-management screen. startBackstageManagementActivity compares Build.MANUFACTURER with
 * the constants and picks a vendor component, which for some vendors depends on the API level. It
 * launches that component as a new-task launcher intent. Any exception is caught and dropped, so a
 * missing activity leaves the call without effect.
 */
package org.norridor.push.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

object OSUtils {
    /**
     * The vendor constants are matched case-sensitively against Build.MANUFACTURER, so a maker
     * reporting a different spelling falls into the else branch.
     */
    const val FIREBASE: String = "firebase"
    const val UMENG = "umeng"
    const val ULONG: String = "ulong"
    const val HUAWEI: String = "HUAWEI"
    const val XIAO_MI: String = "Xiaomi"
    const val VIVO: String = "vivo"
    const val OPPO: String = "OPPO"
    const val LETV: String = "Letv"
    const val SAMSUNG: String = "samsung"
    const val MEIZU: String = "Meizu"

    /**
     * Read from Build on every access; nothing is cached.
     */
    val mobileType: String
        get() = Build.MANUFACTURER

    /**
     * 到各个厂商的"自启动管理"页面
     */
    fun startBackstageManagementActivity(context: Context) {
        val currentApiVersion = Build.VERSION.SDK_INT
        //只有 OPPO 手机或 6.0 及以上系统才去跳转到应用自启管理界面
        if (mobileType == OPPO || currentApiVersion >= Build.VERSION_CODES.M) {
            try {
                val intent = Intent(Intent.ACTION_MAIN)
                // NEW_TASK is needed because the caller's context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                Log.d("HLQ_Struggle", "******************当前手机型号为：$mobileType")
                var componentName: ComponentName? = null
                when (mobileType) {
                    // For Huawei, API 26 and above opens StartupAppControlActivity, and API 23 to
                    // 25 opens StartupNormalAppListActivity.
                    HUAWEI -> if (currentApiVersion >= Build.VERSION_CODES.O) {
                        componentName = ComponentName.unflattenFromString(
                            "com.huawei.systemmanager" +
                                    "/.appcontrol.activity.StartupAppControlActivity"
                        )
                    } else if (currentApiVersion >= Build.VERSION_CODES.M) {
                        componentName = ComponentName.unflattenFromString(
                            "com.huawei.systemmanager" +
                                    "/.startupmgr.ui.StartupNormalAppListActivity"
                        )
                    } else {
                        componentName = ComponentName.unflattenFromString(
                            "com.huawei.systemmanager" +
                                    "/.optimize.process.ProtectActivity"
                        )
                    }
                    XIAO_MI -> componentName = ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                    VIVO -> componentName = ComponentName.unflattenFromString(
                        "com.iqoo.secure" +
                                "/.safeguard.PurviewTabActivity"
                    )
                    OPPO -> componentName = ComponentName(
                        "com.coloros.oppoguardelf",
                        "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"
                    );
                    // For Meizu, API 24 and above opens SmartBGActivity; lower levels open
                    // PermissionMainActivity.
                    MEIZU -> if (currentApiVersion >= Build.VERSION_CODES.N) {
                        componentName = ComponentName.unflattenFromString(
                            "com.meizu.safe" +
                                    "/.permission.SmartBGActivity"
                        )
                    } else {
                        componentName = ComponentName.unflattenFromString(
                            "com.meizu.safe" +
                                    "/.permission.PermissionMainActivity"
                        )
                    }
                    // Letv sets a custom action instead of a component. componentName stays null,
                    // so the intent resolves by action and category alone.
                    LETV -> intent.action = "com.letv.android.permissionautoboot"
                    ULONG -> componentName =
                        ComponentName("com.yulong.android.coolsafe", ".ui.activity.autorun.AutoRunListActivity")
                    // For Samsung, below API 24 the package installer's permission screen is used;
                    // from API 24 the battery screen is used.
                    SAMSUNG -> if (currentApiVersion < Build.VERSION_CODES.N) {
                        componentName = ComponentName.unflattenFromString(
                            "com.android.packageinstaller" +
                                    "/.permission.ui.ManagePermissionsActivity"
                        )
                    } else {
                        componentName = ComponentName(
                            "com.samsung.android.lool",
                            "com.samsung.android.sm.ui.battery.BatteryActivity"
                        )
                    }
                    else -> componentName = ComponentName.unflattenFromString(
                        "com.android.packageinstaller" +
                                "/.permission.ui.ManagePermissionsActivity"
                    )
                }
                // This runs after the when, so whichever component a branch chose is applied; for
                // Letv it is null.
                intent.component = componentName
                // If no activity matches, startActivity throws, and the catch below swallows it.
                context.startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }
}
