/*
 * Shows one login-history row per entry and turns the model string into a device name plus a model
 * or version line. Strings containing "Android" are split by comma and then by slash. Other
 * strings are handled by how many comma-separated fields they have. The current-device marker is
 * always hidden, and the login time is shown as given.
 */
package app.adapter2

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.LoginHistoryBean
import app.shared.IosModelResolver
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class LoginHistoryAdapter(data: List<LoginHistoryBean.DataBean>)
    : BaseQuickAdapter<LoginHistoryBean.DataBean, BaseViewHolder>(R.layout.item_login_history,data){


    override fun convert(helper: BaseViewHolder, item: LoginHistoryBean.DataBean) {
        val phoneNameView = helper.getView<TextView>(R.id.phone)
        val currentDeviceView = helper.getView<TextView>(R.id.currentDevice)
        val phoneModelView = helper.getView<TextView>(R.id.phoneModel)
        val loginTimeView = helper.getView<TextView>(R.id.loginTime)

        with(item){
            // An empty or null model shows the unknown string in both views.
            if (TextUtils.isEmpty(model)) {
                phoneNameView.text = mContext.resources.getString(R.string.blue_wifi_unknown)
                phoneModelView.text = mContext.resources.getString(R.string.blue_wifi_unknown)
            } else {
                var modelName = ""
                var modelId = ""
                if (model.contains("Android")) {
                    // The second comma field is split at "/": for "Android,Name/Id", the name view
                    // shows "Name" and the model view shows "Id".
                    val split: List<String> = model.split(",".toRegex())
                    val split1: List<String> = (split.get(1)).split("/".toRegex())
                    modelName = split1.get(0)
                    modelId = split1.get(1)
                    phoneNameView.text = modelName
                    phoneModelView.text = modelId
                } else {
                    // Other strings with four fields take the name from index 1 and the version
                    // from index 2. With five fields, indices 1 and 2 are rejoined with "," for
                    // the model lookup and the version is index 3. Any other count shows the
                    // unknown text in both views.
                    val split = model.split(",".toRegex())
                    if (split.size == 4) {
                        modelName = split.get(1)
                        modelId = "IOS " + split.get(2)
                        phoneNameView.text = modelName
                        phoneModelView.text = modelId
                    } else if (split.size == 5) {
                        // For five fields such as "a,B,C,v,d", the name comes from
                        // IosModelResolver with the key "B,C", and the model view shows "IOS v".
                        modelName = IosModelResolver.getIosDeviceName(split.get(1) + "," + split.get(2))
                        modelId = "IOS " + split.get(3)
                        phoneNameView.text = modelName
                        phoneModelView.text = modelId
                    } else {
                        phoneNameView.text = mContext.resources.getString(R.string.blue_wifi_unknown)
                        phoneModelView.text = mContext.resources.getString(R.string.blue_wifi_unknown)
                    }
                }
            }
            currentDeviceView.visibility = View.GONE
            // The login time is shown exactly as stored, with no formatting.
            loginTimeView.text = item.loginTime
        }

    }

}
