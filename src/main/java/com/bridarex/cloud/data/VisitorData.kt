/*
 * Holds one visitor entry; only phone, createTime, status and puid are non-nullable.
 */
package com.bridarex.cloud.data

data class VisitorData(
    val pImg: String?,
    val img: String?,
    val phone: String,
    val pphone: String?,
    val fid: String?,
    val shareName: String?,
    val createTime: String,
    val status: Int,
    val puid: String
)
