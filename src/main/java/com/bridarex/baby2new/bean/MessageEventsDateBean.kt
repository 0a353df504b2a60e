/*
 * Holds a list of strings that defaults to empty rather than null.
 */
package com.bridarex.baby2new.bean

import com.bridarex.baselib.bean.BaseBean

class MessageEventsDateBean:BaseBean(){
    var data: List<String> = mutableListOf()


}
