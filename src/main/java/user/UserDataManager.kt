package user

import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.PushManager

/**
 * The logged-in user's data that the server keeps for this phone: on a refresh of the home page
 * the phone's push id is sent again for the user, so device alarms keep reaching it.
 */
class UserDataManager private constructor() {

    fun refresh() {
        val context = BaseApplication.getInstance() ?: return
        PushManager.registerPushIdFromCache(context)
    }

    companion object {
        private val instance = UserDataManager()

        @JvmStatic
        fun getInstance(): UserDataManager = instance
    }
}
