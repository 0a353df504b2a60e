package com.bridarex.cn.aiothd.jpush

/**
 * The JSON a push delivered through a phone maker's channel hands to the app when it is opened
 * (the JMessageExtra extra, or the launch uri): the message and its custom extras.
 */
data class JPushThirdBean(
    val msg_id: String?,
    val rom_type: Int,
    val n_title: String?,
    val n_content: String?,
    val n_extras: Map<String, String>?
)
