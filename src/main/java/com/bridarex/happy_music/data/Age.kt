/*
 * Wraps a list of AgeData records with an integer is_success status.
 */
package com.bridarex.happy_music.data

data class Age(
    val data: List<AgeData>,
    val is_success: Int
)
