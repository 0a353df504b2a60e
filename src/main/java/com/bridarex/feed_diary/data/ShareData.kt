/*
 * Immutable share entry holding its ids, the phone number and the creation time, all as strings.
 */
package com.bridarex.feed_diary.data

data class ShareData(
    val createTime: String,
    val feedBabyId: String,
    val id: String,
    val sharePhone: String,
    val shareUserId: String,
    val userId: String
)
