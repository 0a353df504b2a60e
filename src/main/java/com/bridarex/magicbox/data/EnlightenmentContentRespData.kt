package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

/**
 * 启蒙内容列表
 */
data class EnlightenmentContentRespData(
    val data: EnlightenmentContentData,
    /**
     * 总数
     */
    val total: Int,
    val attach: String,
    val cloudTime:Long
) : BaseBean(), Serializable
