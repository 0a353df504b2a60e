package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean
import java.io.Serializable

/**
 * 创建打印任务返回数据类
 */
data class PrintCreateRespData (
    /**
     *打印任务数据
     */
    val data: PrintCreateData
        ): BaseBean(),Serializable
