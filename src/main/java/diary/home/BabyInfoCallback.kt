/*
 * Replaces the shared DiaryHomeFragment.infoList with the response's list when is_success is 1;
 * any other success result leaves it empty, and errors only print the stack trace.
 */
package diary.home

import com.bridarex.baselib.util.JsonCallback
import com.bridarex.feed_diary.data.BabyInfo
import java.io.IOException
import okhttp3.Call

class BabyInfoCallback : JsonCallback<BabyInfo?>() {
    override fun onError(call: Call, e: IOException?) {
        e?.printStackTrace()
    }

    override fun onSuccess(info: BabyInfo?) {
        DiaryHomeFragment.infoList.clear()
        if (info != null && info.is_success == 1) {
            DiaryHomeFragment.infoList.addAll(info.data.list)
        }
    }
}
