/*
 * Response wrapper holding a nullable, mutable list of height-and-weight data entries.
 */
package com.bridarex.height_weight.bean

import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.HeightWithWeightData

class HeightWithWeightDataBean :BaseBean() {
    var data: MutableList<HeightWithWeightData>? = null

}
