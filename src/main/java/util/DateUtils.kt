package util

import android.content.Context
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.feed_diary.R

/** The times of the diary's record screens, "yyyy-MM-dd HH:mm" as their pickers give them. */
object DateUtils {

    /** The time in milliseconds, 0 when it is not such a time. */
    @JvmStatic
    fun toMillis(time: String): Long = DateTimeHelper.parseDate(time, "yyyy-MM-dd HH:mm")?.time ?: 0L

    /** False, with a word to the user, when the picked time lies in the future. */
    @JvmStatic
    fun isValidDateTime(context: Context, year: String?, month: String?, day: String?, hour: String?, minute: String?): Boolean {
        if (toMillis("$year-$month-$day $hour:$minute") > System.currentTimeMillis()) {
            ToastUtil.showCenter(context, context.getString(R.string.diary_time_future_tips))
            return false
        }
        return true
    }
}
