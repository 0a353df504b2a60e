/*
 * Favorite entry linking a user and device to a saved image, with the full print record it came
 * from embedded in record.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class PrintRecordFavoriteData(
    val id: Long,
    val printRecordId: Long,
    val userId: String,
    val deviceId: String,
    val imageUrl: String,        // 图片URL
    val createTime: String,      // 创建时间
    val createTimestamp: Long,   // 创建时间戳
    val record: PrintRecordData
) : Serializable
