package helper

import android.app.Activity
import app.reminder.KeyValueSlot
import org.greenrobot.eventbus.EventBus

/**
 * The main screen's "refresh" action, sent by the pairing guide once a device has been added: the
 * home page loads the user's devices again.
 */
class RefreshAction(private val activity: Activity) {

    fun start() {
        if (activity.isFinishing) return
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
    }
}
