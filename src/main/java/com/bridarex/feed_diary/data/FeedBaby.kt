package com.bridarex.feed_diary.data

/**
 * 宝宝基本信息
 */
data class FeedBaby(
    val id: String?,
    val userId: String?,
    val nickname: String?,
    val dateBirth: String?,
    val sex: Int,
    val deviceId: String?,
    val img: String?,
    val deviceName: String?,
    val babyGenderName: String?,
    val createTime: String?,
    val updateTime: String?,
    val top: Int,
    val parentingTop: String?,
    val shareUserId: String?,
    val type: Int
)
