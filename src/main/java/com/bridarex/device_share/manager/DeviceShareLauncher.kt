/*
 * Opens DeviceShareManageActivity through ActivityNavigator, passing the device type, id and name
 * in a Bundle under the keys "deviceType", "deviceId" and "deviceName".
 */
package com.bridarex.device_share.manager

import android.content.Context
import android.os.Bundle
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.device_share.activity.DeviceShareManageActivity

object DeviceShareLauncher {
    /**
     * The receiving activity must read the same three keys, so renaming a key here requires the
     * same change there.
     */
    fun openManageActivity(context: Context, deviceType: Int, deviceId: String, deviceName: String) {
        val bundle = Bundle()
        bundle.putInt("deviceType", deviceType)
        bundle.putString("deviceId", deviceId)
        bundle.putString("deviceName", deviceName)
        ActivityNavigator.startActivity(context, DeviceShareManageActivity::class.java, bundle)
    }
}
