/*
 * Carries a list of ShareData items, a message string and an integer is_success status.
 */
package com.bridarex.feed_diary.data

data class BabyShare(
    val data: List<ShareData>,
    val msg: String,
    val is_success: Int
)
