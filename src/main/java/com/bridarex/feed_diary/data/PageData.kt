/*
 * Bundles a list of event details with a separate integer total.
 */
package com.bridarex.feed_diary.data

data class PageData(
    val data: List<EventDetailData>,
    val total: Int
)
