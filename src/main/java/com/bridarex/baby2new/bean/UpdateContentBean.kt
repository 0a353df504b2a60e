/*
 * Extends BaseBean with a nullable detail holding version and content text, a device type, and
 * optional OTA id and creation time.
 */
package com.bridarex.baby2new.bean

import com.bridarex.baselib.bean.BaseBean

class UpdateContentBean : BaseBean() {
    val data: UpdateContentBeanDetail? = null

    /**
     * Being an inner class, each detail instance keeps a reference to its enclosing bean.
     */
    inner class UpdateContentBeanDetail {
        //版本号
        val versionNum: String = ""

        //版内容
        val content: String = ""
        val deviceType: Int = 0
        val otaId: String? = null
        val createTime: String? = null

    }
}
