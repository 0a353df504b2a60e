/*
 * Describes a category and the MusicDataInfo entries listed under it.
 */
package com.bridarex.happy_music.data

/**
 * All fields but list are non-null Strings.
 */
data class MusicData(
        val ancestors: String,
        val categoryId: String,
        val categoryName: String,
        val isMusic: String,
        val list: List<MusicDataInfo>,
        val menuType: String,
        val orderNum: String,
        val parentId: String,
        val status: String,
        val tags: String
)
