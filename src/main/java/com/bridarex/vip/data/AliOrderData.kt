/*
 * Holds an order reply: a data string and an is_success code.
 */
package com.bridarex.vip.data

data class AliOrderData(
    val data: String,
    val is_success: Int
)
