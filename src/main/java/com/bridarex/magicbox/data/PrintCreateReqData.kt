package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseReqData
import java.io.Serializable

/**
 * 创建打印任务请求数据类
 */
data class PrintCreateReqData (
    /**
     *设备ID
     */
    val deviceId: String,

    /**
     *用户ID
     */
    val userId: String?,

    /**
     * 用户查询内容
     */
    val userQuery: String?,

    /**
     *图片类型
     */
    val imageType: Int?,

    /**
     * 使用的模型类型
     */
    val imageTypeQy: Int?,

    /**
     * 原始图片URL
     */
    val originUrl: String?,

    /**
     * 生成的图片URL
     */
    val url: String?,

    /**
     * 是否成功
     */
    val isSuccess: Int?,

    /**
     * 是否为重新打印
     */
    val isReprint: Int?,

    /**
     * 风格名称
     */
    val styleName: String?,

    /**
     * 耗时
     */
    val durationMs: Long?
        ):BaseReqData(), Serializable
