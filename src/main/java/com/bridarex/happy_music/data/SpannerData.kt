/*
 * Holds a list of BoxSpannerData items with an integer is_success value.
 */
package com.bridarex.happy_music.data

data class SpannerData(val data : List<BoxSpannerData> , val is_success : Int)
