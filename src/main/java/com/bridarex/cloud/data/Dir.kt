/*
 * Top of a nesting chain: Dir wraps a DirList, which holds DirInfo entries carrying DirAlbum
 * items.
 */
package com.bridarex.cloud.data

data class Dir(
    val `data`: DirList,
    val is_success: Int
)
