package com.bridarex.cn.aiothd.bean

/**
 * One recommended item of the goods page: its picture (an OSS object name), text, prices and the
 * store item id its buy button opens.
 */
class FoundGoodsBean(
    val id: String?,
    val goodsImg: String?,
    val goodsContent: String?,
    val salePrice: String?,
    val discountPrice: String?,
    val buyId: String?
)
