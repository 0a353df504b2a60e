/*
 * Wraps a nullable, mutable list of FMBean items with a public setter.
 */
package com.bridarex.baby3.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * @packageName com.bridarex.baby3.bean
 */
class FMDateBean : BaseBean() {
    var data  :MutableList<FMBean>?= null
}
