/*
 * Wraps a UserVipData payload together with a numeric success flag.
 */
package com.bridarex.vip.data

data class UserVip(
    val data: UserVipData,
    val is_success: Int
)
