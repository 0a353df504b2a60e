/*
 * Holds a list of strings that starts empty rather than null and can be replaced freely.
 */
package com.bridarex.baby3.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * @packageName com.bridarex.baby3.bean
 */
class MessageEventsDateBean : BaseBean() {
    var data : MutableList<String> = mutableListOf()
}
