/*
 * Carries a nullable update detail whose fields stay read-only from outside, defaulting to null,
 * zero or empty text until filled in.
 */
package com.bridarex.baby2plus.bean

import com.bridarex.baselib.bean.BaseBean

class UpdateContentBean : BaseBean() {
    var data: UpdateContentBeanDetail? = null
        private set

    inner class UpdateContentBeanDetail {

        var createTime: String? = null
            private set
        var deviceType: Int = 0
            private set
        var otaId: String? = null
            private set
        /**
         * Declared val with empty defaults, so Kotlin code can never assign these two.
         */
        val versionNum: String = ""
        val content: String = ""
    }
}
