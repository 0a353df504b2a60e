/*
 * Pairs a list of FeedingData entries with an integer is_success flag.
 */
package com.bridarex.feed_diary.data

data class FeedingStatisticsData(
    val data: List<FeedingData>,
    val is_success: Int
)
