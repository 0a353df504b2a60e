/*
 * Holds one record of text and number values in immutable fields; only img may be null, so every
 * other field must be supplied when an instance is built.
 */
package com.bridarex.feed_diary.data

/**
 * Generated equals and hashCode compare all twenty-one fields, not just id.
 */
data class Info(
    val babyGenderName: String,
    val babyHeight: Double,
    val babyHeightData: Double,
    val babyWeight: Double,
    val babyWeightData: Double,
    val clickLink: String,
    val createTime: String,
    val dateBirth: String,
    val deviceId: String,
    val deviceName: String,
    val fullMoonReadCount: Int,
    val id: String,
    val img: String?,
    val indexReadCount: Int,
    val nickname: String,
    val parentingTop: Int,
    val sex: Int,
    val tips: String,
    val top: Int,
    val updateTime: String,
    val userId: String
)
