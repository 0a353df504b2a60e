package helper

import android.app.Activity

/**
 * Tells the splash screen whether it can be skipped.
 */
object LaunchChecker {

    /**
     * True when the splash was started on top of a task that already runs the app (for example
     * from the launcher icon while the app is in the background): the app goes straight back to
     * its main screen instead of launching again.
     */
    @JvmStatic
    fun shouldSkipSplash(activity: Activity): Boolean {
        return !activity.isTaskRoot
    }
}
