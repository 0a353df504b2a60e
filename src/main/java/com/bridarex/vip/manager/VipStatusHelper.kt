/*
 * Shows a user's VIP state in an activity's views by observing VipApp.vipLiveData, so each bound
 * view updates again whenever that data changes. observeVipData is the shared entry point: it
 * reports null at once when there is no value, then follows the LiveData. When the local
 * membership has expired, queryVipStatus and showVipIcon ask VipApp.loadShareVip for another uid's
 * membership before answering. bindVipLayout stores the layout's text views in fields that
 * updateTipText fills later, so it must run first for those texts to appear.
 */
package com.bridarex.vip.manager

import android.graphics.drawable.Drawable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.SpUtils
import com.bridarex.vip.R
import com.bridarex.vip.activity.VipMainActivity
import com.bridarex.vip.app.VipApp
import com.bridarex.vip.data.UserVipData

class VipStatusHelper {
    private var vipLayout: RelativeLayout? = null
    /**
     * Taken from bindVipLayout's layout by child position; until then they are null, and
     * updateTipText changes no text.
     */
    private var tipText: TextView? = null
    private var renewText: TextView? = null

    private fun observeVipData(
        owner: AppCompatActivity,
        l: (UserVipData?) -> Unit
    ) {
        // Gives callers an immediate null answer while the LiveData holds no value. The observer
        // then delivers each later value, so l can run many times for one call.
        if (VipApp.vipLiveData.value == null) l(null)
        VipApp.vipLiveData.observe(owner) { l(it) }
    }

    /**
     * - 先根据当前 vip 数据更新 tipText
     * - 再异步获取 isFreeBuy 并更新续费按钮
     */
    private fun updateTipText(owner: AppCompatActivity, vip: UserVipData?) {
        if (vip != null) {
            if (vip.isMemberExpiration) {
                tipText?.text = owner.getString(R.string.vip_tips)
            } else {
                tipText?.text = owner.getString(R.string.vip_deadline) + vip.memberExpirationTime
            }
        } else {
            tipText?.text = owner.getString(R.string.vip_tips)
        }


        // Runs on every data change. The renew text first depends on the async isFreeBuy answer,
        // and only then on DataUtils.isVipInitial(vip).
        VipApp.queryActivity(owner) { isFreeBuy ->
            if (isFreeBuy) {
                renewText?.text = owner.getString(R.string.vip_free)
            } else if (DataUtils.isVipInitial(vip)){
                renewText?.text = owner.getString(R.string.vip_open_now)
            }else {
                renewText?.text = owner.getString(R.string.vip_renew)
            }
        }
    }

    fun queryVipStatus(
        activity: AppCompatActivity,
        originalUid: String,
        onResult: (
            isVip: Boolean,
            vipDeadline: String,
            uid: String,
            systemTimestamp: String
        ) -> Unit
    ) {
        // The stored uid is reported for local results, while originalUid is reported once a
        // refresh is used; uid!! requires USERUID to be stored.
        val uid = SpUtils.getString(activity,"USERUID")

        observeVipData(activity){ vipData ->
            if (vipData != null) {
                if (!vipData.isMemberExpiration) {
                    onResult(true, vipData.memberExpirationTime ?: "", uid!!, vipData.systemTimestamp)
                } else {
                    // 本地会员已过期时按 originalUid 重新查询
                    VipApp.loadShareVip(originalUid){ refreshVip ->
                        if (refreshVip != null){
                            val isVip = !refreshVip.isMemberExpiration
                            val deadline = refreshVip.memberExpirationTime ?: ""
                            onResult(isVip,deadline,originalUid,refreshVip.systemTimestamp)
                        }else{
                            // The refresh found nothing, so the user is reported as not VIP,
                            // keeping the local systemTimestamp.
                            onResult(false,"",originalUid,vipData.systemTimestamp)
                        }
                    }
                }
            } else {
                onResult(false, "", uid!!, "")
            }
        }
    }

    /**
     * startDrawable is always set in the start slot. The end icon vip_1 appears only for an active
     * local or refreshed membership; for example, an expired local record with a null or empty
     * userUid leaves the end slot empty.
     */
    fun showVipIcon(activity: AppCompatActivity,userUid: String?,startDrawable: Drawable, vipStatusView: TextView){
        observeVipData(activity){ vipData ->
            if (vipData != null) {
                if (vipData.isMemberExpiration){
                    if (userUid.isNullOrEmpty()){
                        applyDrawable(activity,vipStatusView,startDrawable,null,false)
                    }else{
                        VipApp.loadShareVip(userUid) { refreshVip ->
                            applyDrawable(activity,vipStatusView,startDrawable,refreshVip,false)
                        }
                    }
                } else {
                    applyDrawable(activity,vipStatusView,startDrawable,vipData,false)
                }
            }else{
                applyDrawable(activity,vipStatusView,startDrawable,null,false)
            }
        }
    }

    /**
     * Unlike applyDrawable, this always shows an end icon: vip_1 when active and vip_main_0
     * otherwise. The start slot is cleared.
     */
    fun bindVipIcon(activity: AppCompatActivity,vipStatusView: TextView){
        observeVipData(activity){ vipData ->
                if (vipData != null && !vipData.isMemberExpiration) {
                    // A density of 0 makes getDrawableForDensity use the current configuration's
                    // density.
                    vipStatusView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, activity.resources.getDrawableForDensity(
                            R.drawable.vip_1, 0, null
                        ), null
                    )
                } else {
                    vipStatusView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, activity.resources.getDrawableForDensity(
                            R.drawable.vip_main_0, 0, null
                        ), null
                    )
                }
        }
    }

    fun bindVipLayout(activity: AppCompatActivity, vipStatusView: TextView, vipLayout: RelativeLayout){
        this.vipLayout = vipLayout
        // The layout must have TextViews at child positions 1 and 2, otherwise these casts throw
        // ClassCastException.
        this.tipText = vipLayout.getChildAt(1) as TextView
        this.renewText = vipLayout.getChildAt(2) as TextView
        vipLayout.setOnClickListener {
            // 跳会员主页
            ActivityNavigator.startActivity(activity, VipMainActivity::class.java, null)
        }

        // 监听数据变化，自动刷新图标和文案
        observeVipData(activity){ vipData ->
            // 图标
            applyDrawable(activity,vipStatusView,null,vipData,true)

            // 文案
            updateTipText(activity, vipData)
        }
    }

    /**
     * Picks the end icon. Active data gives vip_1; expired or null data gives vip_0 when
     * isUpdateIcon is true and no icon when it is false. For example, expired data with
     * isUpdateIcon false gives null, which clears any earlier end icon.
     */
    private fun applyDrawable(
        owner: AppCompatActivity,
        view: TextView,
        vipIcon: Drawable?,
        vipData: UserVipData?,
        isUpdateIcon: Boolean,
    ) {
        val icon = when {
            vipData != null -> {
                if (!vipData.isMemberExpiration){
                    R.drawable.vip_1
                }else if (isUpdateIcon){
                    R.drawable.vip_0
                }else{
                    null
                }
            }
            else -> if (isUpdateIcon) R.drawable.vip_0 else null
        }

        val d  = icon?.let {
            owner.resources.getDrawableForDensity(it, 0, null)
        }

        // setCompoundDrawablesWithIntrinsicBounds replaces all four slots, so each call also
        // clears the top and bottom drawables.
        view.setCompoundDrawablesWithIntrinsicBounds(
            vipIcon,
            null,
            d,
            null
        )
    }
}
