/*
 * Wraps one nullable detail record; because it is an inner class, each UpdateContentBeanDetail can
 * only be created through an UpdateContentBean instance.
 */
package com.bridarex.babyprotencent.bean

import com.bridarex.baselib.bean.BaseBean

class UpdateContentBean : BaseBean() {
    val data: UpdateContentBeanDetail? =null
    inner class UpdateContentBeanDetail {
        val otaId: String? = null
        val deviceType = 0
        val versionNum: String = ""
        val content : String = ""
        val createTime : String? =null
    }
}
