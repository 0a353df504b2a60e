/*
 * Finishes the calling activity and relaunches MainActivity in a new task with all older
 * activities cleared.
 */
package app.shared

import android.app.Activity
import android.content.Intent
import com.bridarex.cn.aiothd.activity.MainActivity

fun Activity.restartToMain() {
    finish()
    val intent = Intent(this, MainActivity::class.java)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    startActivity(intent)
}
