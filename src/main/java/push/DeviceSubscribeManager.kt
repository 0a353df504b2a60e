package push

import com.blankj.utilcode.util.SPUtils

/**
 * The accounts whose devices this phone watches (the owners of the devices shared with the user),
 * kept for the push service: their alarms reach this phone too.
 */
object DeviceSubscribeManager {

    /** uids: the owners' ids joined by commas; ownDevicesOnly: the last device listed is the user's own. */
    @JvmStatic
    fun subscribe(uids: String, ownDevicesOnly: Boolean) {
        SPUtils.getInstance().put("push_subscribe_owners", if (ownDevicesOnly && uids.isEmpty()) "" else uids)
    }
}
