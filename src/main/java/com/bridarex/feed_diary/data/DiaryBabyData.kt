/*
 * Wraps a BabyData payload, itself two FeedBaby lists, with an integer status.
 */
package com.bridarex.feed_diary.data

data class DiaryBabyData(
    val data: BabyData,
    val is_success: Int
)
