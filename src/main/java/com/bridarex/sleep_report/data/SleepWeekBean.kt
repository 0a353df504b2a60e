/*
 * Wraps a list of weekly entries with cry and movement counts and x and y values. A null list
 * reads as a new empty list.
 */
package com.bridarex.sleep_report.data

import com.bridarex.baselib.bean.BaseBean

class SleepWeekBean : BaseBean() {
    var data: List<DataBean>? = null
        get() {
            return field ?: mutableListOf()
        }

    class DataBean {
        var cryNumber: Int = 0
        var movingNumber: Int = 0

        var x: String? = ""
            get() {
                return field ?: ""
            }
        var y: Int = 0
    }

}
