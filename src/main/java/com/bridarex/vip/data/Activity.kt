/*
 * Wraps an ActivityData reply together with its is_success code.
 */
package com.bridarex.vip.data

data class Activity(
    val data: ActivityData,
    val is_success: Int
)
