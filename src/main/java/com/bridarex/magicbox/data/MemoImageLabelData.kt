/*
 * Serializable record of one entry keyed by a Long id, with url, sort and flag fields.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class MemoImageLabelData(
    val id: Long,
    val title: String,
    val url: String,
    val sort: Int,
    val isEnabled: Int,
    val isInverted: Int,
    val createTime: String,
    val updateTime: String
) : Serializable
