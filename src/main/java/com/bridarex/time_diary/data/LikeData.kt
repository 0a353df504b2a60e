package com.bridarex.time_diary.data

/**
 * 收藏数据
 * data.data.total 总数
 * @property data LikeAllData
 * @property is_success Int
 */
data class LikeData(
    val data: LikeAllData,
    val is_success: Int
)
