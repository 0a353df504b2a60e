/*
 * Wraps ListData with an is_success flag, so the orders sit at data.data.
 */
package com.bridarex.vip.data

data class OrderList(
    val data: ListData,
    val is_success: Int
)
