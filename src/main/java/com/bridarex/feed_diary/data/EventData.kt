/*
 * Wraps an AllData payload, statistics plus page data, with an integer is_success status.
 */
package com.bridarex.feed_diary.data

data class EventData(
    val data: AllData,
    val is_success: Int
)
