package ui.miniplayer

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.vip.R
import com.bridarex.vip.manager.VipStatusHelper

/**
 * The live tabs' VIP badges: asks the VIP service for the device's state and shows the VIP or
 * the plain badge in every view given.
 */
class VipBadgeHelper {

    fun loadVipStatus(activity: AppCompatActivity, originalUid: String?, badges: Array<AppCompatImageView?>) {
        VipStatusHelper().queryVipStatus(activity, originalUid ?: "") { isVip, _, _, _ ->
            for (badge in badges) {
                badge?.setImageResource(if (isVip) R.drawable.vip_1 else R.drawable.vip_0)
            }
        }
    }
}
