/*
 * Sends the user to a shopping item. One function checks whether the shopping app's package is
 * installed and opens its store listing if it is not. The other functions build VIEW intents for
 * an item page, either as a web URL that any handler can take or aimed straight at a detail
 * activity in that package. openTmallItemInApp builds the item URL from buyId and passes it to
 * openTaobaoDetailPage.
 */
package app.shared

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

/**
 * Launch Taobao/Tmall from app.
 */
object TaobaoLauncher {

    /**
     * Returns whether Taobao is installed; opens its store page if it is not.
     */
    fun openTaobaoOrMarket(activity: AppCompatActivity): Boolean {
        val packageName = "com.taobao.taobao"
        try {
            // Only the success of the lookup matters, and its result is discarded; a missing
            // package shows up as NameNotFoundException.
            activity.packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            val uri = Uri.parse("market://details?id=$packageName")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)
            return false
        }
    }

    /**
     * Open Tmall item page.
     */
    fun openTmallItemPage(activity: AppCompatActivity, buyId: String) {
        // No package is set on this intent, so the system picks whichever app handles the web URL,
        // possibly a browser.
        val intent = Intent().apply {
            action = "android.intent.action.VIEW"
            data = Uri.parse("https://detail.tmall.com/item.htm?id=$buyId")
        }
        activity.startActivity(intent)
    }

    fun openTmallItemInApp(activity: AppCompatActivity, buyId: String) {
        openTaobaoDetailPage(activity, Uri.parse("https://detail.tmall.com/item.htm?id=$buyId"))
    }

    fun openTaobaoDetailPage(activity: AppCompatActivity, uri: Uri) {
        val intent = Intent().apply {
            action = "Android.intent.action.VIEW"
            data = uri
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // setClassName pins the intent to a single activity in the named package, so it starts
            // only if that component exists.
            setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity")
            // FLAG_ACTIVITY_NEW_TASK lets the detail screen run in a task of its own.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }
}
