/*
 * Holds one invite history entry as text fields plus an integer status; only pimg may be null.
 */
package com.bridarex.cloud.data

data class InviteHistoryDetailData(
    val createTime: String,
    val fid: String,
    val img: String,
    val phone: String,
    val pimg: String?,
    val pphone: String,
    val puid: String,
    val shareName: String,
    val status: Int
)
