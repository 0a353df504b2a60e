/*
 * Generic envelope whose data is typed Any and whose msg may be null.
 */
package com.bridarex.feed_diary.data

data class DiaryBaseData(
    val is_success: Int,
    val msg: String?,
    val data: Any
)
