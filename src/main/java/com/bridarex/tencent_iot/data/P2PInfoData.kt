/*
 * Holds an integer success flag with an optional data string and an optional message.
 */
package com.bridarex.tencent_iot.data

data class P2PInfoData(
    val is_success: Int,
    val data: String?,
    val msg: String?
)
