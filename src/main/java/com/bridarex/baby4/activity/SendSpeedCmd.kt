/*
 * Waits 500 ms, then sends a speed command to the app's configured device through the TencentIOT
 * singleton.
 */
package com.bridarex.baby4.activity

import com.bridarex.baby4.base.Baby4App
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun sendSpeedCmd(speed: Int) {
    delay(500.milliseconds)
    // The command text is the name, a comma and the speed; speed 2 gives tencentP2P_set_speed,2.
    TencentIOT.instance.sendCmdSync(
        Baby4App.productId,
        Baby4App.deviceName,
        "tencentP2P_set_speed,$speed",
        1
    )
}
