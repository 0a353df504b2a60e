/*
 * Paged response of height-and-weight records, whose nested DataBean keeps the page counters next
 * to the records of that page.
 */
package com.bridarex.height_weight.bean

import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.HeightWithWeightData

class HeightWithWeightRecordBean:BaseBean() {

    var data: DataBean? = null

    class DataBean {

        /**
         * The counters default to 0 and isSearchCount to false until filled.
         */
        var total = 0
        var size = 0
        var current = 0
        var isSearchCount = false
        var pages = 0
        var orders: List<String>? = null
        var records: List<HeightWithWeightData>? = null

    }
}
