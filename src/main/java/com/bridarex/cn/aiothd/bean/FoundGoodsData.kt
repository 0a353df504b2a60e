/*
 * Holds the goods list; data is null unless the parsed response sets it.
 */
package com.bridarex.cn.aiothd.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * The recommended goods (order/order/findWellGoods).
 */
class FoundGoodsData : BaseBean() {
    var data: List<FoundGoodsBean>? = null
}
