/*
 * Turns the reply to a device send request into the caller's callbacks. An IOException calls
 * onFailed, and a null body shows a centered toast and calls neither callback. Any other body
 * reaches onSuccess, except one whose is_success is 500713, which calls Router.jumpToLogin
 * instead.
 */
package reminder

import android.content.Context
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.reminder.R
import okhttp3.Call
import java.io.IOException

class ReminderSendCallback(
    private val context: Context,
    private val onSuccess: (BaseBean) -> Unit,
    private val onFailed: () -> Unit
) : BaseCallback<BaseBean>() {
    override fun onError(call: Call, e: IOException) {
        onFailed()
    }

    override fun onSuccess(baseBean: BaseBean?) {
        if (baseBean == null) {
            ToastUtil.showCenter(context, context.resources.getString(R.string.failed_to_get_data))
            return
        }

        if (500713 == baseBean.is_success) {
            Router.jumpToLogin(context, true, true)
        } else {
            onSuccess.invoke(baseBean)
        }
    }
}
