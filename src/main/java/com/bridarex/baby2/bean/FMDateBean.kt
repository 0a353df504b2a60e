/*
 * Wraps a nullable list of FMBean items in a BaseBean subtype.
 */
package com.bridarex.baby2.bean

import com.bridarex.baselib.bean.BaseBean

class FMDateBean : BaseBean() {
    var data: List<FMBean>? = null
}
