/*
 * Holds one media record: image, thumbnail and optional video links, tied to a baby and a device
 * by id strings; nullable fields may be absent.
 */
package com.bridarex.smart_frame.data

data class PickData(
    val babyId: String,
    val cloudImg: Int?,
    val cloudVideo: Int?,
    val createSortTime: String?,
    val createTime: String,
    val createUser: String?,
    val deviceId: String,
    val eventTime: String?,
    val eventTimeTemp: String,
    val img: String,
    val permissionStatus: String?,
    val praiseAnalysis: String?,
    val secretName: String?,
    val status: Int,
    val thumbnail: String,
    val uploadTime: String?,
    val userId: String?,
    val video: String?,
)
