package com.bridarex.magicbox.data

import java.io.Serializable

/**
 * 收藏/取消收藏打印卡片返回数据类
 */
data class PrintFavoriteData (
    val isFavorited: Boolean,
    val id: Long,
    val favoriteId: Long
        ):Serializable
