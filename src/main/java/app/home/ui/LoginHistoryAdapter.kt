/*
 * Fills a login history row. It parses the stored model string into a device name and a system
 * line, hides the current-device view, and shows the login time as stored.
 */
package app.home.ui

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import app.shared.IosModelResolver
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.LoginHistoryBean
import g5.b_2
import g5.c_2

/** 描述：账号登录历史Adapter
 */
class LoginHistoryAdapter constructor(datas: List<LoginHistoryBean.DataBean>) :
    b_2<LoginHistoryBean.DataBean, c_2>(
        R.layout.item_login_history,
        datas
    ) {

    /**
     * 重写基类的方法，实现 item 的绑定数据
     *
     * @param helper        ViewHolder
     * @param dataBean 内容
     */
    override fun S(
        helper: c_2,
        dataBean: LoginHistoryBean.DataBean
    ) {
        val phone = helper.T<TextView>(R.id.phone)
        val currentDevice = helper.T<TextView>(R.id.currentDevice)
        val phoneModel = helper.T<TextView>(R.id.phoneModel)
        val loginTime = helper.T<TextView>(R.id.loginTime)

        val model = dataBean.model
        if (TextUtils.isEmpty(model)) {
            phone.text = y_3.resources.getString(R.string.blue_wifi_unknown)
            phoneModel.text = y_3.resources.getString(R.string.blue_wifi_unknown)
        } else {
            // Android entries take the part after the first comma and split it on "/". For
            // example, "Android 12,brandA/modelB" shows "brandA" and "modelB".
            if (model.startsWith("Android")) {
                val split = model.split(",".toRegex())
                val subsplit = split[1].split("/".toRegex())
                phone.text = subsplit[0]
                phoneModel.text = subsplit[1]
            } else {
                val split = model.split(",".toRegex())
                // Entries that are not Android are shown only when they have 4 or 5 comma fields.
                // Any other count shows both texts as unknown.
                if (split.size == 4) {
                    // With four fields, field 1 is shown as the name, and field 2 follows the "IOS
                    // " prefix.
                    phone.text = split[1]
                    phoneModel.text = "IOS " + split[2]
                } else if (split.size == 5) {
                    // With five fields, fields 1 and 2 are rejoined with a comma and passed to
                    // IosModelResolver to get the shown name. Field 3 then follows "IOS ".
                    phone.text = IosModelResolver.getIosDeviceName(split[1] + "," + split[2])
                    phoneModel.text = "IOS " + split[3]
                } else {
                    phone.text = y_3.resources.getString(R.string.blue_wifi_unknown)
                    phoneModel.text = y_3.resources.getString(R.string.blue_wifi_unknown)
                }
            }
        }

        // Hidden on every row, whatever the entry holds.
        currentDevice.visibility = View.GONE

        loginTime.text = dataBean.loginTime
    }
}
