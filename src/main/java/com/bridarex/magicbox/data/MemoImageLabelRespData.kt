/*
 * Response type built on BaseBean: the page sits in data, while total, attach and cloudTime are
 * carried alongside it.
 */
package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

data class MemoImageLabelRespData(
    val data: MemoImageLabelListData,
    val total: Int,
    val attach: String,
    val cloudTime: Long
) : BaseBean(), Serializable
