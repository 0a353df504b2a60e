/*
 * Wraps a WXOrderData payload together with a numeric success flag.
 */
package com.bridarex.vip.data

data class WXOrder(
    val data: WXOrderData,
    val is_success: Int
)
