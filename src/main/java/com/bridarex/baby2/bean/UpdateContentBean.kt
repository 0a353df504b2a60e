/*
 * Models an update response whose optional detail carries update content, creation time, device
 * type, OTA id and version string.
 */
package com.bridarex.baby2.bean

import com.bridarex.baselib.bean.BaseBean

class UpdateContentBean : BaseBean() {
    var data: UpdateContentBeanDetail? = null
        private set


    /**
     * An inner class, so each detail instance is bound to an enclosing UpdateContentBean.
     */
    inner class UpdateContentBeanDetail{
        val content = ""
        var createTime: String? = null
            private set
        var deviceType = 0
            private set
        var otaId: String? = null
            private set
        val versionNum = ""
    }
}
