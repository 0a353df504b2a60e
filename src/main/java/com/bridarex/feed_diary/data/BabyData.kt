/*
 * Holds two FeedBaby lists of the same element type, kept apart only by field name.
 */
package com.bridarex.feed_diary.data

data class BabyData(
    val feedBabyInfo: List<FeedBaby>,
    val shareFeedBabyInfo: List<FeedBaby>
)
