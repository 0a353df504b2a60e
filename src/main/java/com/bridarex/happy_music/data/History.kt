/*
 * Pairs a HistoryData payload with an integer is_success status value.
 */
package com.bridarex.happy_music.data

data class History(
    val data: HistoryData,
    val is_success: Int
)
