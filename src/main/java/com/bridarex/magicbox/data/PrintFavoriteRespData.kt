package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean
import java.io.Serializable

/**
 * 收藏/取消收藏打印卡片返回数据类
 */
data class PrintFavoriteRespData (
    /**
     *收藏数据
     */
    val data: PrintFavoriteData
        ): BaseBean(),Serializable
