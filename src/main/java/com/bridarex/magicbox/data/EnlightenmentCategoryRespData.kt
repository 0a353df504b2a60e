package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

/**
 * 启蒙数据 base（满足通用数据结构）
 */
data class EnlightenmentCategoryRespData(
    val data: MutableList<EnlightenmentData>
) : BaseBean(), Serializable
