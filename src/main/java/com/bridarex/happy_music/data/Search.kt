/*
 * Wraps a SearchData payload with an integer is_success status.
 */
package com.bridarex.happy_music.data

data class Search(
        val data: SearchData,
        val is_success: Int
)
