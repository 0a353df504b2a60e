package common

import android.app.Activity
import android.content.Intent

/**
 * Starts the app again from its launcher screen in a fresh task, so a new skin or display mode
 * applies to every screen.
 */
object AppRestarter {
    @JvmStatic
    fun restart(activity: Activity) {
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    }
}
