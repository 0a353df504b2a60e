/*
 * Holds one device message's values, mostly strings with defaults; evt and faceinit must always be
 * passed.
 */
package com.bridarex.tencent_iot.data

data class DeviceMsg(
    val hum: String = "0",
    val tmp: String = "0",
    val breath: String = "-1",
    val privete: String = "0",
    val state: String = "0",
    val evt: String?,
    val faceinit: String?,
    val `4K_Enable`: Int = 0,
    val masking: String = "0"
)
