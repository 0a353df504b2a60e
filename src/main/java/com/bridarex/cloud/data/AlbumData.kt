/*
 * AlbumInfo groups with counts; every count except total defaults to 0.
 */
package com.bridarex.cloud.data

data class AlbumData(
    val `data`: List<AlbumInfo>,
    val imgTotal: Int = 0,
    val total: Int,
    val videoTotal: Int = 0,
    val myCloudImgTotal: Int = 0,
    val myCloudVideoTotal: Int = 0
)
