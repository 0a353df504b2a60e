/*
 * A single height or weight entry whose toString renders the fields as a JSON-like object string.
 */
package com.bridarex.height_weight.bean

import com.bridarex.baselib.bean.BaseBean

class HeightWithWeightBean: BaseBean() {

    var id: String? = null
    var age: String? = null
    var time: String? = null
    var sum: String? = null
    var unit: String? = null
    var change = 0f

    /**
     * Builds the text by plain concatenation: the five string fields are quoted and change is not.
     * A null field shows as the quoted word null, e.g. "id":"null", and change prints as a float
     * such as 1.5.
     */
    override fun toString(): String {
        return ("{" +
                "\"id\":\"" + id + '\"'.toString() +
                ",\"age\":\"" + age + '\"'.toString() +
                ",\"time\":\"" + time + '\"'.toString() +
                ",\"sum\":\"" + sum + '\"'.toString() +
                ",\"unit\":\"" + unit + '\"'.toString() +
                ",\"change\":" + change +
                '}'.toString())
    }
}
