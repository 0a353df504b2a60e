/*
 * Extends BaseBean with one optional detail record holding version text, time, device type and
 * IDs.
 */
package com.bridarex.baby3.bean

import com.bridarex.baselib.bean.BaseBean

class UpdateContentBean : BaseBean() {

    /**
     * Stays null when absent, so callers must null-check before reading the detail.
     */
    val data: UpdateContentBeanDetail? = null

    /**
     * Being inner, each detail instance is tied to an enclosing UpdateContentBean.
     */
    inner class UpdateContentBeanDetail {
        val content = ""
        val createTime: String? = null
        val deviceType = 0
        val otaId: String? = null
        val versionNum = ""

    }
}
