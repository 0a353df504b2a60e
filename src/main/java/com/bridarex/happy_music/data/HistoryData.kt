/*
 * Holds a list of HistoryDataInfo entries plus a total count stored separately from the list's
 * size.
 */
package com.bridarex.happy_music.data

data class HistoryData(
    val data: List<HistoryDataInfo>,
    val total: Int
)
