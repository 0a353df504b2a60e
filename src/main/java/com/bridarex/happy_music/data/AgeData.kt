/*
 * Describes one category record, with every field, even orderNum and parentId, held as a String.
 */
package com.bridarex.happy_music.data

data class AgeData(
    val ancestors: String,
    val categoryId: String,
    val categoryName: String,
    val isMusic: String,
    val menuType: String,
    val orderNum: String,
    val parentId: String,
    val status: String
)
