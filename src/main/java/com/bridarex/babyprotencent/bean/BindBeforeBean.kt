/*
 * Response model that carries one nullable string in data, which outside code can read but cannot
 * assign.
 */
package com.bridarex.babyprotencent.bean

import com.bridarex.baselib.bean.BaseBean

class BindBeforeBean : BaseBean() {
    var data: String? = null
        private set
}
