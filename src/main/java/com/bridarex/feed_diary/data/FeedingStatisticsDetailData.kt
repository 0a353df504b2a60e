/*
 * Pairs a list of EventDetailData entries with an integer is_success flag.
 */
package com.bridarex.feed_diary.data

data class FeedingStatisticsDetailData(
    val data: List<EventDetailData>,
    val is_success: Int
)
