/*
 * Holds one feeding entry; every field is nullable, so absent values stay null.
 */
package com.bridarex.feed_diary.data

data class FeedingData(
    val number: Int?,
    val time: String?,
    val type: String?,
    val value: Int?,
)
