/*
 * Groups a mutable list of Year entries with optional image and video albums and their counts.
 */
package com.bridarex.cloud.data

/**
 * No check ties total to imgTotal and videoTotal.
 */
data class StorageData(
    val data: MutableList<Year>,
    val imgCloudAlbum: CloudAlbum?,
    val videoCloudAlbum: CloudAlbum?,
    val imgTotal: Int,
    val videoTotal: Int,
    val total: Int
)
