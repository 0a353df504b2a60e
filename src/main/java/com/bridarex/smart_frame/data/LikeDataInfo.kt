/*
 * Models one liked media record, with owner, device, timing and media fields; cachePath and
 * isSelected default to an empty string and false, so callers may leave them out.
 */
package com.bridarex.smart_frame.data

/**
 * Because this is a data class, equals, hashCode and copy include the defaulted isSelected and
 * cachePath fields.
 */
data class LikeDataInfo(
//照片
   var babyId: String,
   var cloudImg: Int?,
   var cloudVideo: Int?,
   var createSortTime: String?,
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
   var praiseAnalysis: String?,
   var secretName: String,
   var status: String?,
   var thumbnail: String,
   var uploadTime: String?,
   var userId: String,
   var video: String?,
   var cachePath: String? = "",
   var isSelected: Boolean = false,
)
