/*
 * Groups LikeDataInfo records under one date string, with an optional nullable title.
 */
package com.bridarex.time_diary.data

data class LikeDateData(
    val date: String,
    val info: MutableList<LikeDataInfo>,
    val title: String?
)
