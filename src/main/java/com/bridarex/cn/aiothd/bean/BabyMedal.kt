package com.bridarex.cn.aiothd.bean

import com.bridarex.baselib.bean.BaseBean

/** The answer of order/baby/getBabyDecoration: every medal the app can award. */
class BabyMedal : BaseBean() {
    var data: List<BabyMedalData> = emptyList()
}
