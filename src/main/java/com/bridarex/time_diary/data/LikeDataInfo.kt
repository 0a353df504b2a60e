/*
 * Holds one liked media record as plain properties: string ids, image, thumbnail and video paths,
 * and several timestamps, with cloudImg and cloudVideo as Int.
 */
package com.bridarex.time_diary.data

/**
 * Every property is var, so a record can change after creation and then compare differently under
 * the generated equals and hashCode.
 */
data class LikeDataInfo(
    var babyId: String,
    var cloudImg: Int,
    var cloudVideo: Int,
    var createSortTime: String,
    var createTime: String,
    var createUser: String?,
    var deviceId: String,
    var eventTime: String?,
    var eventTimeTemp: String?,
    var img: String,
    var likeDate: String?,
    var likeId: String,
    var pageDate: String?,
    var permissionStatus: String?,
    var praiseAnalysis: String,
    var secretName: String,
    var status: String?,
    var thumbnail: String,
    var uploadTime: String,
    var userId: String,
    var video: String?
)
