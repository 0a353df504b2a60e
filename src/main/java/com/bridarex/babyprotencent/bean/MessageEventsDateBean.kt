/*
 * Response model whose data is a mutable list of strings, empty until something fills it.
 */
package com.bridarex.babyprotencent.bean

import com.bridarex.baselib.bean.BaseBean

class MessageEventsDateBean: BaseBean() {
    var data: MutableList<String> = ArrayList()
}
