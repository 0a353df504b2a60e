/*
 * Result holder with an Int is_success field plus nullable data and msg strings.
 */
package com.bridarex.baselib.bean

data class P2PInfoData(
    val is_success: Int,
    val data: String?,
    val msg: String?
)
