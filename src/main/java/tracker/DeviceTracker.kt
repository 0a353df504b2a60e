package tracker

import android.content.Context
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.SpUtils

/**
 * Marks a camera as opened today: its id keeps today's date in the shared preferences, which the
 * camera pages read back (an entry from an earlier day is blanked on the page's initData).
 */
object DeviceTracker {
    fun track(context: Context?, deviceId: String) {
        SpUtils.putString(context, deviceId, DateTimeHelper.getTodayDate())
    }
}
