package app.shared

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.filter.RootUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R

object RootChecker {
    /**
     * Returns true if running on a rooted device.
     * Shows a toast warning to the user when root is detected.
     */
    fun checkRootAndWarn(activity: AppCompatActivity): Boolean {
        val isRooted = RootUtils.check()
        if (isRooted) {
            // The toast only warns; any blocking of rooted devices is up to callers, based on the
            // returned value.
            ToastUtil.showCenter(activity, activity.getString(R.string.root_tips))
        }
        return isRooted
    }
}
