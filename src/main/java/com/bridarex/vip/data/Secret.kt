/*
 * Carries an integer is_success code together with a message string.
 */
package com.bridarex.vip.data

data class Secret(
    val is_success: Int,
    val msg: String
)
