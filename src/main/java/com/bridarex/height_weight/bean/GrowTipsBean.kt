/*
 * Response wrapper adding a nullable list of grow-tips details to BaseBean, serializable.
 */
package com.bridarex.height_weight.bean

import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.GrowTipsDetailBean
import java.io.Serializable

class GrowTipsBean: BaseBean(),Serializable {

    var data : List<GrowTipsDetailBean>? = null
}
