/*
 * Holds a list of strings under data that starts empty rather than null.
 */
package com.bridarex.baby2plus.bean

import com.bridarex.baselib.bean.BaseBean

class MessageEventsDateBean:BaseBean(){
    var data: MutableList<String> = ArrayList()
}
