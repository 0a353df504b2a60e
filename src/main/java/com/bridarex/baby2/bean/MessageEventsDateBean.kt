/*
 * Holds a mutable list of strings that starts empty rather than null.
 */
package com.bridarex.baby2.bean

import com.bridarex.baselib.bean.BaseBean

class MessageEventsDateBean : BaseBean() {
    var data: MutableList<String> = mutableListOf()
}
