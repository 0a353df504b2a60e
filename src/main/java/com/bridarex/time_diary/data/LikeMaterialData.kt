/*
 * Pairs a mutable list of DetailData records with an integer is_success value.
 */
package com.bridarex.time_diary.data

data class LikeMaterialData(
    val data: MutableList<DetailData>,
    val is_success: Int
)
