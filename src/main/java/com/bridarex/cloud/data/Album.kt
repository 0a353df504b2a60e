/*
 * Response wrapper that holds one AlbumData and an is_success flag.
 */
package com.bridarex.cloud.data

data class Album(
    val `data`: AlbumData,
    val is_success: Int
)
