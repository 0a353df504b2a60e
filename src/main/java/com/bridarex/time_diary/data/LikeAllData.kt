package com.bridarex.time_diary.data

/**
 * 收藏数据
 * data.total 总数
 * @property data List<LikeDateData>
 * @property total Int
 */
data class LikeAllData(
    val data: List<LikeDateData>,
    val total: Int
)
