/*
 * Pairs a list of StatisticsData entries with one PageData value in an immutable data class.
 */
package com.bridarex.feed_diary.data

data class AllData(
    val censusList: List<StatisticsData>,
    val memosPagedata: PageData
)
