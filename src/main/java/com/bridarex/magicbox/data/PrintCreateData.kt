package com.bridarex.magicbox.data

import java.io.Serializable

/**
 * 创建打印任务返回数据类
 */
data class PrintCreateData (
    /**
     *打印记录ID
     */
    val id: Long
        ):Serializable
