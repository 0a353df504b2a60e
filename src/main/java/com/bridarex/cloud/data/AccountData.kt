/*
 * One account entry; only img and pimg may be null, all other fields are required.
 */
package com.bridarex.cloud.data

data class AccountData(
    val img: String?,
    val pimg: String?,
    val createTime: String,
    val fid: Long,
    val phone: String,
    val pphone: String,
    val shareName: String,
    val status: Int,
    val puid: String
)
