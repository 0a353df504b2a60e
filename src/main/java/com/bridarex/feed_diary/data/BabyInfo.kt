/*
 * Wraps a single Data payload together with an integer is_success status field.
 */
package com.bridarex.feed_diary.data

data class BabyInfo(
    val data: Data,
    val is_success: Int
)
