/*
 * Holds a parsed response whose data is a list of date strings.
 */
package com.bridarex.device.bean

import com.bridarex.baselib.bean.BaseBean
import java.util.ArrayList

class MessageEventsDateBean : BaseBean() {

    var data: List<String> = ArrayList()
}
