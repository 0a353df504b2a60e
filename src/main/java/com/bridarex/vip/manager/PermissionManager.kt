package com.bridarex.vip.manager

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
}
