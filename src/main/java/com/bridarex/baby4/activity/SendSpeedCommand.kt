/*
 * Waits 500 ms, then synchronously sends a text speed command to the app's configured device.
 */
package com.bridarex.baby4.activity

import com.bridarex.baby4.base.Baby4App
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.delay

internal suspend fun Baby4PlayBackActivity.sendSpeedCommand(speed: Int) {
    delay(500)
    // For speed 2 this gives "tencentP2P_set_speed,2".
    val message = "tencentP2P_set_speed,$speed"
    
    TencentIOT.getInstance().sendCmdSync(
        Baby4App.productId,
        Baby4App.deviceName,
        message,
        1
    )
}
