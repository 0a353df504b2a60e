/*
 * Wraps a list of VipCardInfo entries with a numeric success flag.
 */
package com.bridarex.vip.data

data class VipCardData(
    val data: List<VipCardInfo>,
    val is_success: Int
)
