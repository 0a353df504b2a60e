/*
 * Pairs a list of MusicDataInfo entries with an isCollect flag.
 */
package com.bridarex.happy_music.data

data class SongDataInfo(val data : List<MusicDataInfo> , val isCollect : Boolean)
