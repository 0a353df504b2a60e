/*
 * Pairs a list of plain strings with an integer is_success flag.
 */
package com.bridarex.feed_diary.data

data class GreenDot(
    val data: List<String>,
    val is_success: Int
)
