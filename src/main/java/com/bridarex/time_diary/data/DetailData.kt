package com.bridarex.time_diary.data

/**
 * 宝宝奇迹时刻详情数据
 * @property userId String
 * @property marvellousTime String
 * @property type Int
 * @property video String
 */
data class DetailData(
    val babyId: String,
    val createTime: String,
    val deviceId: String,
    val img: String,
    val likeId: String,
    val marvellousTime: String,
    val old: Int,
    val praiseAnalysis: Any,
    val secretName: String,
    val status: Any,
    val thumbnail: String,
    val time: Any,
    val type: Int,
    val userId: String,
    val video: String,
    val yearMonthDay: String,
    val years: String
)
