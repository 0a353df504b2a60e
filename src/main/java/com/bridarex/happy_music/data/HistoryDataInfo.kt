/*
 * Holds one history entry as thirteen nullable String fields, so even duration, createTime and
 * orderNum stay unparsed and may be null.
 */
package com.bridarex.happy_music.data

data class HistoryDataInfo(
    val categoryIds: String?,
    val coverUrl: String?,
    val createTime: String?,
    val deviceId: String?,
    val duration: String?,
    val language: String?,
    val orderNum: String?,
    val phId: String?,
    val pmId: String?,
    val source: String?,
    val title: String?,
    val url: String?,
    val vid: String?
)
