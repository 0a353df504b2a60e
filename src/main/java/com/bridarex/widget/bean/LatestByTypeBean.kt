/*
 * Pairs a nullable list of event detail records with an integer is_success flag.
 */
package com.bridarex.widget.bean

import com.bridarex.feed_diary.data.EventDetailData

data class LatestByTypeBean(
    val data: List<EventDetailData>?,
    val is_success: Int
)
