/*
 * Holds one media item for preview, with a selection flag.
 */
package com.bridarex.cloud.data

/**
 * Only selected can change, and it starts false.
 */
data class PreviewData (
    val userId: String?,
    val cloudId: String,
    val video: String,
    val thumbnail: String,
    val img: String,
    val secretName: String,
    val deviceId: String,
    var selected: Boolean = false
)
