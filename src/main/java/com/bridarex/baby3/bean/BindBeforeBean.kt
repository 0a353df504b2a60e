/*
 * Wraps one nullable string payload whose setter is private to the class.
 */
package com.bridarex.baby3.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * @packageName com.bridarex.baby3.bean
 */
class BindBeforeBean : BaseBean() {
    var data: String? = null
        private set
}
