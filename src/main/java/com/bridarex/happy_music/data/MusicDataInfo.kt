/*
 * Describes a single track or category entry; SearchData uses it for both lists, so fields of
 * either kind may be absent.
 */
package com.bridarex.happy_music.data

/**
 * All fields are nullable; only isCollect and musicCount are mutable.
 */
data class MusicDataInfo(

        val ancestors: String?,
        val categoryId: String?,
        val categoryIds: String?,
        val categoryName: String?,
        val coverUrl: String?,
        val description: String?,
        val duration: String?,
        val isMusic: String?,
        val language: String?,
        val menuType: String?,
        val orderNum: String?,
        val source: String?,
        val parentId: String?,
        val pmId: String?,
        val status: String?,
        val tags: String?,
        val title: String?,
        val url: String?,
        val vid: String?,
        var isCollect: Boolean?,
        var musicCount: String?

)
