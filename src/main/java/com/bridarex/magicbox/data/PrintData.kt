package com.bridarex.magicbox.data

import java.io.Serializable

/**
 * 单张打印卡片返回数据类
 */
data class PrintData(
    val id: Long,
    val deviceId: String,
    val userQuery: String?,
    val imageType: Int,
    val imageTypeQy: Int,
    val originUrl: String?,
    val answerImage: String?,
    val isSuccess: Int,
    val printStatus: Int,
    val isReprint: Int,
    val errorCode: String?,
    val errorMessage: String?,
    val createTime: String,
    val createTimestamp: Long?,
    val userId: String,
    val url: String?,
    val styleName: String?,
    val durationMs: Long?,
    val isFavorited: Boolean?
):Serializable
