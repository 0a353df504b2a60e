/*
 * Immutable record of one print request: the user's input, the resulting image, success and print
 * status flags, error details and timing.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

/**
 * Flags such as isSuccess, printStatus and isReprint are stored as Int codes, not Boolean.
 */
data class PrintRecordData(
    val id: Long,
    val deviceId: String,
    val userQuery: String?,      // 用户输入内容
    val imageType: Int,
    val originUrl: String?,
    val answerImage: String?,       // 应答图片
    val isSuccess: Int,          // 是否成功
    val printStatus: Int,        // 打印状态
    val isReprint: Int,          // 是否重新打印
    val errorCode: String?,
    val errorMessage: String?,
    val createTime: String,      // 创建时间
    val userId: String,
    val url: String?,
    val styleName: String?,
    val durationMs: Long,        // 耗时（毫秒）
    val createTimestamp: Long    // 创建时间戳
) : Serializable
