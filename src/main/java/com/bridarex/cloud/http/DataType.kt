package com.bridarex.cloud.http

/**
 * What CloudStorageDetailActivity lists: every picture, every video, or the files of one month.
 * type is what the server is sent; 0 and 1 are the media types of the other cloud requests.
 */
enum class DataType(val type: Int) {
    ALL_IMAGE(0),
    ALL_VIDEO(1),
    DATE(2)
}
