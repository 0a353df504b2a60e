/*
 * Holds a list of invite history entries alongside an integer is_success field.
 */
package com.bridarex.cloud.data

data class InviteHistoryData(
    val data: List<InviteHistoryDetailData>,
    val is_success: Int
)
