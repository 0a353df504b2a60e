/*
 * Response listing sleep guide articles, each with an id, a title, an article URL and a numeric
 * type with its title.
 */
package com.bridarex.height_weight.bean

import com.bridarex.baselib.bean.BaseBean

class SleepGuideBean : BaseBean() {

    var data: MutableList<DataBean>? = null

    class DataBean {
        var sleepGuideId: String? = null
        var title: String? = null
        var articleUrl: String? = null
        var type = 0
        var typeTitle: String? = null
    }
}
