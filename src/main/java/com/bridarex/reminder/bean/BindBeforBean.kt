/*
 * Response model whose data payload is a plain string, empty by default.
 */
package com.bridarex.reminder.bean

import com.bridarex.baselib.bean.BaseBean

class BindBeforBean : BaseBean() {
    @JvmField
    var data = ""
}
