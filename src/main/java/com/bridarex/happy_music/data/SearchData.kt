/*
 * Holds search results as separate category and track lists of MusicDataInfo.
 */
package com.bridarex.happy_music.data

data class SearchData(
        val musicCategoryList: List<MusicDataInfo>,
        val musicList: List<MusicDataInfo>
)
