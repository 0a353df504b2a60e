/*
 * Immutable Serializable record of one entry with url and thumbUrl, tied to its parent through
 * dirId; no field is nullable.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class EnlightenmentItemData(
    val id: Int,
    val dirId: Int,
    val title: String,
    val url: String,
    val thumbUrl: String,
    val sort: Int,
    val isEnabled: Int,
    val isInverted: Int,
    val createTime: String,
    val updateTime: String
) : Serializable
