/*
 * Wraps a nullable list of FMBean entries inside a BaseBean subclass.
 */
package com.bridarex.babyprotencent.bean

import com.bridarex.baselib.bean.BaseBean

class FMDateBean : BaseBean() {
    var data: List<FMBean>? = null
}
