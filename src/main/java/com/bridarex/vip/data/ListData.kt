/*
 * Holds order entries in a nullable list, with the total count kept separately.
 */
package com.bridarex.vip.data

data class ListData(
    val data: List<OrderListData>?,
    val total: Int
)
