/*
 * Holds one page of MemoImageLabelData along with total, pageNum and pageSize.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class MemoImageLabelListData(
    val list: List<MemoImageLabelData>,
    val total: Int,
    val pageNum: Int,
    val pageSize: Int
) : Serializable
