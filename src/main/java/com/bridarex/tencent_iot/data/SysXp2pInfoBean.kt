/*
 * Pairs an optional string value with an optional Long last-update value, as a data class with
 * generated equality.
 */
package com.bridarex.tencent_iot.data

data class SysXp2pInfoBean(
    val Value: String?,
    val LastUpdate: Long?
)
