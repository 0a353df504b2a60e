/*
 * Reports whether this app may post notifications and opens the app's notification settings
 * screen. The check tries three sources in order: the importance from NotificationManager, a
 * reflective AppOpsManager query, then NotificationManager.areNotificationsEnabled as the
 * fallback.
 */
package com.bridarex.baselib.util

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

object NotificationUtil {
    /**
     * 兼容处理
     * 通知权限是否开启
     */
    fun areNotificationsEnabled(context: Context): Boolean {
        // IMPORTANCE_NONE means notifications from this package are blocked, so no further check
        // is made.
        if ((context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).importance == NotificationManager.IMPORTANCE_NONE) {
            return false
        }
        val mAppOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo = context.applicationInfo
        val pkg = context.applicationContext.packageName
        val uid = appInfo.uid
        try {
            // checkOpNoThrow and OP_POST_NOTIFICATION are reached by reflection, and a result of 0
            // counts as allowed; any Exception here, such as a missing method or field, falls
            // through to the fallback below.
            val appOpsClass = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = appOpsClass.getMethod(
                "checkOpNoThrow", *arrayOf(Int::class.java, Int::class.java, String::class.java)
            )
            val opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION")
            // The field is static, so the argument passed to get is ignored.
            val value = opPostNotificationValue[Int::class.java] as Int
            return checkOpNoThrowMethod.invoke(mAppOps, *arrayOf(value, uid, pkg)) as Int == 0

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If reflection fails, the notification manager's own check is used.
        return (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
    }

    /**打开通知权限设置页面 */
    fun openNotificationSettings(context: Context) {
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)

        }
        context.startActivity(intent)
    }
}
