package com.bridarex.vip.manager

import android.graphics.drawable.Drawable
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bridarex.vip.http.HttpUtils

/**
 * Asks the server for the membership of uid and reports whether it gives the VIP service, with
 * its end date, the uid asked for and the server's time.
 */
class PermissionManager {

    fun checkPermission(
        activity: AppCompatActivity,
        uid: String,
        onResult: (hasPermission: Boolean, deadlineDay: String, forUid: String, systemTimestamp: String) -> Unit
    ) {
        HttpUtils.getVipStatus(uid, { data ->
            if (data == null) {
                onResult(false, "", uid, System.currentTimeMillis().toString())
            } else {
                onResult(!data.isMemberExpiration, data.memberExpirationTime ?: "", uid, data.systemTimestamp)
            }
        }, {
            onResult(false, "", uid, System.currentTimeMillis().toString())
        })
    }

    /** The membership badge and text of the Me page, which open the membership page. */
    fun bindVipView(activity: AppCompatActivity, vipStatusView: TextView, vipLayout: RelativeLayout) {
        VipStatusHelper().bindVipLayout(activity, vipStatusView, vipLayout)
    }

    /** A device's name with its owner's membership icon (a shared device shows its owner's). */
    fun updateDeviceIcon(activity: AppCompatActivity, originalUid: String?, drawable: Drawable, textView: TextView) {
        VipStatusHelper().showVipIcon(activity, originalUid, drawable, textView)
    }
}
