package helper

import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.util.SpUtils

/**
 * Asks the push service again for this phone's push id when none has arrived yet, keeps it and
 * hands it to the server for the logged-in user, so that device alarms reach this phone.
 */
object PushTokenHelper {

    @JvmStatic
    fun requestToken(context: Context) {
        JPushInterface.init(context)
        val registrationId = JPushInterface.getRegistrationID(context)
        if (registrationId.isNullOrEmpty()) return
        SpUtils.putString(context, "jpush_regist_id", registrationId)
        PushManager.uploadRegisterId(SpUtils.getString(context, "USERUID"), registrationId)
    }
}
