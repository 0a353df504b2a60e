/*
 * Pairs a phone string with a userId string.
 */
package com.bridarex.vip.data

data class UserPhoneInfo(
    val phone: String,
    val userId: String
)
