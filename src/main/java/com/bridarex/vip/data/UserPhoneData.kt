/*
 * Wraps a list of UserPhoneInfo together with an integer is_success code.
 */
package com.bridarex.vip.data

data class UserPhoneData(
    val data: List<UserPhoneInfo>,
    val is_success: Int
)
