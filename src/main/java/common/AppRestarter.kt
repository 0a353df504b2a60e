package common

import android.app.Activity
import app.shared.restartToMain

/**
 * Starts the app again on its main screen in a fresh task (app.shared's restartToMain), so a new
 * skin or display mode applies to every screen.
 */
object AppRestarter {
    @JvmStatic
    fun restart(activity: Activity) = activity.restartToMain()
}
